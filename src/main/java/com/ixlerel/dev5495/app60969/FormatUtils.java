/*
 * Turns raw numbers into display strings: byte counts scaled to the largest fitting unit, one byte
 * count shown against another, percentages and clock-style durations. Both byte formatters scan
 * BYTE_UNITS from largest to smallest. They take unit names from the bytesizes resource array when
 * it has enough entries, and from BYTE_UNIT_NAMES otherwise.
 */
package com.ixlerel.dev5495.app60969;

import android.content.Context;
import android.content.res.Resources;

public final class FormatUtils {

    /**
     * Keep this long units in descending order.
     */
    static final long[] BYTE_UNITS = {
            (long) (1024 * 1024 * 1024) * 1024,
            (long) (1024 * 1024) * 1024,
            1024 * 1024,
            1024,
            1
    };

    /**
     * Index-aligned with BYTE_UNITS, so the name at position i labels a division by BYTE_UNITS[i];
     * reordering one array alone mislabels results.
     */
    static final String BYTE_UNIT_NAMES[] = {
            "TB", "GB",
            "MB", "KB", "bytes"
    };

    /**
     * Throws instead of wrapping when narrowing changes the value; for example 3000000000 casts to
     * -1294967296, which differs, so it throws.
     */
    public static int toIntExact(long value) {
        if ((int)value != value) {
            throw new IllegalArgumentException(value + " cannot be cast to int without changing its value.");
        }
        return (int)value;
    }

    /**
     * Formats a byte value (similar to {@link android.text.format.Formatter#formatShortFileSize(Context, long)}
     * with the following differences:
     *
     * <ul>
     *     <li>specify an size-value format (i.e. "%1$.1f",)</li>
     * </ul>
     *
     * @param context the application context.
     * @param value the byte value to format.
     * @param sizeFormat the format for the size to display (i.e. "%1$.1f").
     *
     * @return the formatted string.
     */
    public static String formatByteSize(final Context context, long value, final String sizeFormat) {
        // Localized names replace the built-in ones only when a context and its resources exist; a
        // missing resource is logged and the built-in names are kept.
        String units[] = BYTE_UNIT_NAMES;
        if (context != null) {
            final Resources resources = context.getResources();
            if (resources != null) {
                try {
                    units = resources.getStringArray(R.array.bytesizes);
                    if (units == null || units.length < BYTE_UNITS.length)
                        units = BYTE_UNIT_NAMES;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    units = BYTE_UNIT_NAMES;
                }
            }
        }

        String result = "<unknown> bytes";
        if (units == null || units.length < BYTE_UNITS.length)
            units = BYTE_UNIT_NAMES;

        final double valueProgress = value;

        int index = 0;
        final int n = BYTE_UNITS.length;

        while (index < n) {
            double unit = BYTE_UNITS[index];
            double valueSize = valueProgress / unit;
            // The first unit whose quotient reaches 1 wins; for 1536 the TB, GB and MB quotients
            // are below 1 and KB gives 1.5. A value of 0 or below never passes, leaving the
            // placeholder.
            if (valueSize >= 1) {
                // The scaled value is format argument 1 and the unit name argument 2, so "%1$.1f
                // %2$s" turns 1536 into "1.5 KB" with the built-in names.
                result = String.format(sizeFormat, valueSize, units[index]);
                break;
            }
            index++;
        }

        return result;
    }

    public static String formatByteProgress(final Context context, long progress, long size, final String progressFormat) {
        String units[] = BYTE_UNIT_NAMES;
        if (context != null) {
            final Resources resources = context.getResources();
            if (resources != null) {
                try {
                    units = resources.getStringArray(R.array.bytesizes);
                    if (units == null || units.length < BYTE_UNITS.length)
                        units = BYTE_UNIT_NAMES;
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                    units = BYTE_UNIT_NAMES;
                }
            }
        }

        String result = "0 of <unknown> bytes";
        if (units == null || units.length < BYTE_UNITS.length)
            units = BYTE_UNIT_NAMES;

        final double valueSize = size;

        int index = 0;
        final int n = BYTE_UNITS.length;

        while (index < n) {
            double unit = BYTE_UNITS[index];
            double valueSizeCheck = valueSize / unit;
            // The unit is chosen from size alone, and progress is divided by the same unit so both
            // share one label; 524288 of 2097152 bytes gives 0.5, 2.0 and the MB name.
            if (valueSizeCheck >= 1) {
                result = String.format(progressFormat, progress / unit, valueSize / unit, units[index]);
                break;
            }
            index++;
        }

        return result;
    }

    public static String formatPercent(int progress, int maxProgress) {
        final double progressDouble = progress;
        final double maxProgressDouble = maxProgress;

        // Widening to double keeps the fraction; 2 of 3 gives 66.67, which %.0f rounds to "67%".
        return String.format("%.0f%%", (progressDouble / maxProgressDouble) * 100.0);
    }

    public static String formatDuration(int totalSeconds) {
        String result;

        // Hours appear only from 3600 seconds: 3725 gives "1:02:05", 59 gives "0:59", and zero or
        // negative input gives "0:00".
        if (totalSeconds >= 3600) {
            result = String.format("%d:%02d:%02d", (totalSeconds / 3600), ((totalSeconds % 3600) / 60), totalSeconds % 60);
        } else if (totalSeconds > 0) {
            result = String.format("%d:%02d", totalSeconds / 60, totalSeconds % 60);
        } else {
            result = "0:00";
        }

        return result;
    }

    public static String formatDurationMillis(int totalMillis) {
        // Integer division drops the sub-second part, so 1999 ms formats as "0:01".
        return formatDuration(totalMillis / 1000);
    }
}
