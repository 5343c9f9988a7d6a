/*
 * Checks FormatUtils against fixed inputs: clock-style durations, byte sizes and byte progress
 * that take their unit names from the app's bytesizes array, a rounded percentage, and a
 * long-to-int conversion that throws outside the int range.
 */
package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void durationsShowHoursOnlyFromAnHour() {
        // 3725 s is 1 h 2 min 5 s, so the hour field appears; 59 s has none, and a negative count
        // shows as zero.
        assertEquals("1:02:05", FormatUtils.formatDuration(3725));
        assertEquals("0:59", FormatUtils.formatDuration(59));
        assertEquals("0:00", FormatUtils.formatDuration(-5));
        // 1999 ms gives 0:01, so milliseconds are cut down to whole seconds, not rounded up.
        assertEquals("0:01", FormatUtils.formatDurationMillis(1999));
    }

    @Test
    public void byteSizesUseTheResourceUnitNames() {
        Context context = RuntimeEnvironment.getApplication();
        String[] units = context.getResources().getStringArray(R.array.bytesizes);
        // 1536 / 1024 = 1.5, shown with the unit at index 3; a size of 0 gives the fixed unknown
        // text, and 512 of 2048 shows both numbers in that same unit.
        assertEquals("1.5 " + units[3], FormatUtils.formatByteSize(context, 1536, "%1$.1f %2$s"));
        assertEquals("<unknown> bytes", FormatUtils.formatByteSize(context, 0, "%1$.1f %2$s"));
        assertEquals("0.5 of 2.0 " + units[3], FormatUtils.formatByteProgress(context, 512, 2048, "%1$.1f of %2$.1f %3$s"));
        assertEquals("33%", FormatUtils.formatPercent(1, 3));
    }

    @Test
    public void toIntExactRefusesValuesOutsideTheIntRange() {
        assertEquals(Integer.MAX_VALUE, FormatUtils.toIntExact(Integer.MAX_VALUE));
        // 2147483648 is Integer.MAX_VALUE + 1, the first long that must be refused.
        assertThrows(IllegalArgumentException.class, () -> FormatUtils.toIntExact(2147483648L));
    }
}
