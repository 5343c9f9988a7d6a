package com.ixlerel.dev5495.app60969;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;

/**
 * Reads the tags of an audio file in the app's assets (execute(openFd(path))) and reports them as a DownloadResult to
 * the callback on the main thread; a cancelled task reports nothing.
 */
public class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, DownloadResult> implements LoadTask {

    private PlaylistMetadataCallback callback;

    public AssetLoadTask(PlaylistMetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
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
