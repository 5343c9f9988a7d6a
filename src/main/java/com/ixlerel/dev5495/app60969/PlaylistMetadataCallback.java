package com.ixlerel.dev5495.app60969;

/**
 * Receives a track-info load's result on the main thread. It is also a MetadataListener, so a screen can hand the
 * same callback to MetadataLoadTask: the tags then arrive as DownloadResult.empty(), as the screen shows only the
 * item's own title and description for a file.
 */
public interface PlaylistMetadataCallback extends MetadataListener {
    void onUpdate(DownloadResult result);

    @Override
    default void onMetadataLoaded(MediaMetadata metadata) {
        onUpdate(DownloadResult.empty());
    }
}
