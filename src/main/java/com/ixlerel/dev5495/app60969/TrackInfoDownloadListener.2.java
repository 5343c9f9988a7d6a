package com.ixlerel.dev5495.app60969;

/**
 * Passes a finished download to showTrackInfo for the item given at construction.
 */
final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {
    final Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final StreamInfo streamInfo) {
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.showTrackInfo(owner, item, streamInfo);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only error codes -3 and -1 keep their message.
        if (errorCode == -3 || errorCode == -1) {
            // Other codes are dropped, and lastBadHtml keeps its earlier value.
            owner.lastBadHtml = message;
        }
    }
}
