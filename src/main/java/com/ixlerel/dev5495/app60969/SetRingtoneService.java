/*
 * onHandleIntent opens the track with openTrack and hands the stream to store, which creates the
 * sound store entry and writes the bytes. It then makes that entry's uri the default sound. The
 * result intent starts as the error one and is replaced only after all three steps succeed. An
 * IOException on the way ends in the error broadcast with the exception's text, for example a
 * missing cached download or a refused insert.
 */
package com.ixlerel.dev5495.app60969;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets an item as ringtone, notification or alarm sound: extras SetRingtoneService.AUDIO_ITEM (AudioItem),
 * AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (a RingtoneManager type). The track (an asset under the
 * folder, a local file, or a remote episode's file in the download cache) is copied into the device's sound store
 * (MediaStore audio) and made the default sound of that type; reports SetRingtoneService.RINGTONE_SET or ERROR as a
 * local broadcast (prefix "com.ixlerel.dev5495.app60969."), with RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixlerel.dev5495.app60969.SetRingtoneService.";
    static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        // A missing type extra falls back to the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(ERROR);
        if (item != null) {
            // The try closes the track stream whether or not storing succeeds.
            try (InputStream in = openTrack(item, intent.getStringExtra(AUDIO_FOLDER))) {
                Uri sound = store(item, type, in);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                result = new Intent(RINGTONE_SET);
            } catch (IOException e) {
                result.putExtra("com.ixlerel.dev5495.app60969.extra.ERROR_MESSAGE", e.toString());
            }
        }
        // Both outcomes carry the type, so a receiver can tell which sound the result is about.
        result.putExtra(RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            // FileNotFoundException is an IOException, so an episode not yet downloaded is
            // reported through the error broadcast.
            if (cache == null || !cache.hasFile(item.uri)) throw new FileNotFoundException("not downloaded: " + item.uri);
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        if (item.isLocal()) {
            return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // Assets resolve against the folder: folder ep and uri a.mp3 open ep/a.mp3, while a null
        // or empty folder opens the uri as given.
        return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
    }

    /** Copies in into a new MediaStore audio entry flagged for type; returns its uri. */
    private Uri store(AudioItem item, int type, InputStream in) throws IOException {
        // The display name is the part after the last slash, so podcasts/ep1.mp3 gives ep1.mp3.
        // With no slash, lastIndexOf is -1 and the whole uri is kept.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        // An unknown extension gives null here, which falls back to audio/mpeg below.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // From Android Q the entry is inserted first under a relative path and then written
        // through the content resolver. Before Q the file is written to the public directory first
        // and inserted by its path. In is read in only one of the two branches.
        boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        if (scoped) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            // before scoped storage the store indexes a file in the public directory
            File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
        }
        Uri sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // Throwing here turns a refused row into the error broadcast.
        if (sound == null) throw new IOException("the sound store refused " + name);
        if (scoped) {
            try (OutputStream out = getContentResolver().openOutputStream(sound)) {
                if (out == null) throw new IOException("cannot write " + sound);
                copy(in, out);
            }
        }
        return sound;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
