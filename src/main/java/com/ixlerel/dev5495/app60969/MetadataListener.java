/*
 * Callback that receives the MediaMetadata produced by a metadata load.
 */
package com.ixlerel.dev5495.app60969;

public interface MetadataListener {
    void onMetadataLoaded(MediaMetadata metadata);
}
