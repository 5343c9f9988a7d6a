package com.ixlerel.dev5495.app60969;

import android.os.AsyncTask;

/**
 * Fetches a live stream's status page (execute(streamUri)) and reports its title, listeners and bitrate as a
 * DownloadResult to the callback on the main thread; a cancelled task reports nothing.
 */
public class MetadataTask extends AsyncTask<String, Void, DownloadResult> implements LoadTask {

    private PlaylistMetadataCallback callback;

    public MetadataTask(PlaylistMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        return DownloadResult.empty(); // SKELETON
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (!isCancelled() && callback != null) callback.onUpdate(result);
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}
