package com.ixlerel.dev5495.app60969;

/**
 * Receives any track-info load's result on the main thread, as one DownloadResult: a screen can hand the same callback
 * to MetadataTask (the status page's result; a failed page arrives as DownloadResult.empty()), and to AssetLoadTask
 * and MetadataLoadTask (tags arrive as DownloadResult.empty(), as the screen shows only the item's own title and
 * description for a file).
 */
public interface PlaylistMetadataCallback extends MetadataTask.DownloadListener, MetadataListener {
    void onUpdate(DownloadResult result);

    @Override
    default void onDownloaded(DownloadResult result) {
        onUpdate(result);
    }

    /** The empty result follows through onDownloaded. */
    @Override
    default void onError(String url, int code) {
    }

    @Override
    default void onMetadataLoaded(MediaMetadata metadata) {
        onUpdate(DownloadResult.empty());
    }
}
