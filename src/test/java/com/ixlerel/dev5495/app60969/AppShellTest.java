/*
 * Robolectric tests of the app's screens and its ringtone service. They check that Up on a
 * non-launcher screen returns to the launcher, that the toolbar opens the about dialog, that the
 * screens submenu moves to another list screen, that the preferences screen switches the stream
 * mode other screens read, and that SetRingtoneService stores a track and sets the ringtone or
 * reports an error. Each test begins from AppHost.forgetOtherTests(). Service results arrive as
 * local broadcasts, which reach the list from listen() only after the main looper is idled.
 */
package com.ixlerel.dev5495.app60969;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * Class name that intents started toward the launcher must carry as their component.
     */
    private static final String LAUNCHER = Podcast_1577756635_b19a65dbb0_ca67121665.class.getName();

    @Before
    public void freshProcess() {
        // Clears the process-wide LocalBroadcastManager and the static map registry that earlier
        // tests may have left populated, so each test sees only its own receivers and maps.
        AppHost.forgetOtherTests();
    }

    private static AppCompatActivity launch(Class<? extends AppCompatActivity> screen) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // action bar and toolbar menu exist before the test reads them.
        return Robolectric.buildActivity(screen).setup().get();
    }

    @Test
    public void homeLeadsFromAnotherScreenToTheLauncher() {
        AppCompatActivity episode = launch(Podcast_1577756635_b19a65dbb0_ca67121665_Episode.class);
        // A non-launcher screen shows the Up arrow: the DISPLAY_HOME_AS_UP bit is set in the
        // action bar's display options.
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Clicking android.R.id.home is how the shadow simulates a tap on the Up arrow.
        shadowOf(episode).clickMenuItem(android.R.id.home);

        Intent home = shadowOf(episode).getNextStartedActivity();
        assertEquals(LAUNCHER, home.getComponent().getClassName());
        // CLEAR_TOP makes Up close the activities stacked above the launcher instead of opening a
        // second launcher on top of them.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(episode.isFinishing());
        // the launcher is home: it offers no Up
        AppCompatActivity launcher = launch(Podcast_1577756635_b19a65dbb0_ca67121665.class);
        assertEquals(0, launcher.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void aboutShowsTheAboutDialog() {
        AppCompatActivity launcher = launch(Podcast_1577756635_b19a65dbb0_ca67121665.class);

        // performIdentifierAction returns true only when the menu found the about item and ran its
        // action.
        assertTrue(((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.about, 0));

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The dialog's android.R.id.message view must hold exactly the about_text string.
        assertEquals(launcher.getString(R.string.about_text),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void theMenuMovesToAnotherListScreen() {
        AppCompatActivity launcher = launch(Podcast_1577756635_b19a65dbb0_ca67121665.class);
        Menu screens = ((Toolbar) launcher.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.screens).getSubMenu();
        // The submenu has one entry per title in activity_000_titles, and entry 0 is checked
        // because the launcher is the first screen in that list.
        String[] titles = launcher.getResources().getStringArray(R.array.activity_000_titles);
        assertEquals(titles.length, screens.size());
        assertTrue(screens.getItem(0).isChecked());
        assertEquals(titles[2], screens.getItem(2).getTitle().toString());

        // Selecting entry 2 should start the screen that belongs to titles[2].
        screens.performIdentifierAction(screens.getItem(2).getItemId(), 0);

        Intent move = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast_1577758033_b3bf1d45ec_28174cd472.class.getName(), move.getComponent().getClassName());
        // The moved screen is built from the recorded intent, so it receives what the menu sent,
        // and its action bar must show titles[2].
        AppCompatActivity moved = Robolectric.buildActivity(Podcast_1577758033_b3bf1d45ec_28174cd472.class, move)
                .setup().get();
        assertEquals(titles[2], moved.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void preferencesSetTheStreamModeTheScreensRead() {
        AppCompatActivity launcher = launch(Podcast_1577756635_b19a65dbb0_ca67121665.class);
        shadowOf(launcher).clickMenuItem(R.id.preferences);
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), opened.getComponent().getClassName());
        PodcastPreferences preferences = Robolectric.buildActivity(PodcastPreferences.class, opened).setup().get();
        // Until the preference is changed, the mode read through any context is STREAM.
        assertEquals(StreamMode.STREAM, PodcastPreferences.getStreamMode(launcher));

        ListPreference streamMode = (ListPreference) preferences.findPreference("stream_mode");
        // setValue persists the chosen entry value, here index 1, and getStreamMode then reads it
        // back as DOWNLOAD even through the launcher's context.
        streamMode.setValue(streamMode.getEntryValues()[1].toString());

        assertEquals(StreamMode.DOWNLOAD, PodcastPreferences.getStreamMode(launcher));
    }

    @Test
    public void setAsRingtoneStoresTheTrackAndSetsTheRingtone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File track = new File(context.getFilesDir(), "bell.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            // The track's content is a short known text, so the copy made into the media store can
            // be compared byte for byte.
            out.write("ID3 bell".getBytes("UTF-8"));
        }
        ContentResolver resolver = context.getContentResolver();
        // the shadow resolver numbers inserted rows from 1; its stream stands in for the store's file
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        // Writes to media row 1, the first row the shadow resolver inserts, land in stored instead
        // of a real file.
        shadowOf(resolver).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), stored);
        // The receiver is registered before the service runs so its broadcast is not missed.
        List<Intent> results = listen(context);

        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM,
                new AudioItem(track.getPath(), "Bell", "", AudioItem.Source.FILE));
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // onHandleIntent runs synchronously on the test thread, so the insert and the settings
        // change are finished when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Idling delivers the RINGTONE_SET broadcast that LocalBroadcastManager queued on the main
        // looper.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("ID3 bell", stored.toString("UTF-8"));
        ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
        // For TYPE_RINGTONE the inserted row is flagged as a ringtone and not as an alarm.
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        assertFalse(insert.getContentValues().getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // The system ringtone setting now points at the inserted row, row 1 under the external
        // audio URI.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1).toString(),
                Settings.System.getString(resolver, Settings.System.RINGTONE));
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
    }

    @Test
    public void aMissingTrackReportsAnErrorAndLeavesTheSoundAlone() {
        Context context = RuntimeEnvironment.getApplication();
        List<Intent> results = listen(context);
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM,
                new AudioItem("/no/such/bell.mp3", "Bell", "", AudioItem.Source.FILE));
        // TYPE_ALARM means a success would have written ALARM_ALERT, so a null value there shows
        // the failed run left the setting untouched.
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);

        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
        assertNull(Settings.System.getString(context.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    /**
     * Returns a list that fills as RINGTONE_SET and ERROR broadcasts are delivered, which happens
     * only when the main looper is idled.
     */
    private static List<Intent> listen(Context context) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
