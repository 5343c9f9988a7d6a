package com.ixlerel.dev5495.app60969;

final class Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoDownloadListener
implements MetadataTask.DownloadListener {
    final Podcast_1577758455_681eed3cd9_e08b4fe7ce owner;
    final AudioItem item;

    Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoDownloadListener(Podcast_1577758455_681eed3cd9_e08b4fe7ce owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult streamInfo) {
        owner.showStreamInfo(item, streamInfo);
    }

    /**
     * Only codes -3 and -1 keep the stream's address. All other codes are ignored.
     */
    @Override
    public final void onError(String url, int code) {
        // Keep the stream's address for error codes -3 and -1
        if (code == -3 || code == -1) {
            owner.lastBadHtml = url;
            return;
        }
    }
}
