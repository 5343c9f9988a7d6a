/*
 * Reads tags on a background thread from the byte range the descriptor marks and builds a
 * MediaMetadata from them. It then delivers the result in onPostExecute. The task takes ownership
 * of the descriptor and closes it on every outcome, so the caller must not reuse it.
 */
package com.ixlerel.dev5495.app60969;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an audio file in the app's assets (execute(openFd(path))) and reports them to the listener on the
 * main thread, as MetadataLoadTask does for a path: MediaMetadata.empty() when the file cannot be read. A cancelled
 * task reports nothing.
 */
public class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements LoadTask {

    /**
     * Not final: onCancelled clears it so a task that outlives its screen drops the reference.
     */
    private MetadataListener listener;

    public AssetLoadTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; a call with none throws here, before the try.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            // The offset and length matter because an asset descriptor points into a larger
            // package file, not at the audio alone.
            mmr.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            // The album-artist tag fills in when the artist tag is missing.
            String artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            return new MediaMetadata.Builder()
                    .setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                    .setArtist(artist != null ? artist
                            : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                    .setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                    .setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                    .setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                    .setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                    .build();
        } catch (RuntimeException e) {
            // Unsupported or damaged data surfaces as a RuntimeException and yields empty metadata
            // rather than a failed task.
            e.printStackTrace();
            return MediaMetadata.empty();
        } finally {
            // Release and close sit in separate tries so that a failure in one still lets the
            // other run.
            try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
            try { file.close(); } catch (IOException e) { e.printStackTrace(); }
        }
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        // Both checks keep a cancelled task silent.
        if (!isCancelled() && listener != null) listener.onMetadataLoaded(metadata);
    }

    @Override
    protected void onCancelled() {
        listener = null;
    }
}
