package com.ixlerel.dev5495.app60969;

final class Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoDownloadListener
implements MetadataTask.DownloadListener {
    final Podcast_1577758455_681eed3cd9_e08b4fe7ce this$0;
    final AudioItem item;

    Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoDownloadListener(Podcast_1577758455_681eed3cd9_e08b4fe7ce podcast_1577758455_681eed3cd9_e08b4fe7ce, AudioItem audioItem) {
        this$0 = podcast_1577758455_681eed3cd9_e08b4fe7ce;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult streamInfo) {
        this$0.showStreamInfo(item, streamInfo);
    }

    /**
     * Only codes -3 and -1 keep the stream's address. All other codes are ignored.
     */
    @Override
    public final void onError(String string, int n) {
        // Keep the stream's address for error codes -3 and -1
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = string;
            return;
        }
    }
}
