package com.ixlerel.dev5495.app60969;

final class Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoDownloadListener implements MetadataTask.DownloadListener {
    final Podcast_1577758033_b3bf1d45ec_28174cd472 this$0;
    final AudioItem val$item;
    
    Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoDownloadListener(final Podcast_1577758033_b3bf1d45ec_28174cd472 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onDownloaded(final DownloadResult streamInfo) {
        this.this$0.gotSongTagInfo(this.val$item, streamInfo);
    }
    
    /**
     * Only codes -3 and -1 keep the stream's address in lastBadHtml; other codes are ignored.
     */
    @Override
    public void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
