/*
 * Reads tag metadata for a media path on a background thread and hands the result to a
 * MetadataListener on the main thread. doInBackground delegates to extractMetadata. That method
 * falls back to MediaMetadata.empty() when the path is null, empty or fails to load. Cancelling
 * clears the listener, and onPostExecute also checks isCancelled, so a cancelled task does not
 * report.
 */
package com.ixlerel.dev5495.app60969;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

public final class MetadataLoadTask extends AsyncTask<String, Void, MediaMetadata> implements LoadTask {

    private MetadataListener listener;

    public MetadataLoadTask(final MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected final MediaMetadata doInBackground(final String... params) {
        return extractMetadata(params);
    }

    @Override
    protected final void onPostExecute(MediaMetadata metadata) {
        if (!isCancelled() && listener != null)
            listener.onMetadataLoaded(metadata);
    }

    @Override
    protected final void onCancelled() {
        // Dropping the listener releases what it references and stops any later onPostExecute from
        // calling it.
        listener = null;
    }

    private static MediaMetadata extractMetadata(final String... params) {
        // Retrieve metadata fields for the given path
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();

        // Only the first parameter is read, so params must hold at least one element; a null or
        // empty string skips extraction and yields the empty metadata.
        String path = params[0] != null && params[0].length() > 0 ? params[0] : null;
        if (path != null) {
            try {
                // From API 14 the overload taking a header map is used, here with an empty map.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mmr.setDataSource(path, new HashMap<String, String>());
                } else {
                    mmr.setDataSource(path);
                }

                // Artist falls back to the album-artist tag when the artist tag is absent; every
                // other field takes the raw string the retriever returns, which may be null.
                return new MediaMetadata.Builder()
                        .setTitle(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                        .setArtist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                                ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                                : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                        .setAlbum(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                        .setYear(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                        .setDuration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                        .setGenre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                        .build();
            } catch (final IllegalArgumentException e) {
                e.printStackTrace();
            } catch (final RuntimeException e) {
                // Failures are only logged; control then passes the finally block and reaches the
                // empty-metadata return.
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so the retriever is released before either
                // return.
                try { mmr.release(); } catch (java.io.IOException e) { e.printStackTrace(); }
            }
        }

        return MediaMetadata.empty();
    }
}
