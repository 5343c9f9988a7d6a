/*
 * Bound to one AudioItem, it passes a finished stream status download to the owner's
 * showStreamInfo together with that item, and on certain errors records the failing address in the
 * owner's lastBadHtml.
 */
package com.ixlerel.dev5495.app60969;

final class Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoDownloadListener implements MetadataTask.DownloadListener {
    final Podcast_1577758033_b3bf1d45ec_28174cd472 owner;
    final AudioItem item;
    
    Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoDownloadListener(final Podcast_1577758033_b3bf1d45ec_28174cd472 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onDownloaded(final DownloadResult streamInfo) {
        this.owner.showStreamInfo(this.item, streamInfo);
    }
    
    /**
     * Only codes -3 and -1 keep the stream's address in lastBadHtml; other codes are ignored.
     */
    @Override
    public void onError(final String url, final int code) {
        if (code == -3 || code == -1) {
            // Only the latest such address is kept; each new one overwrites the one before.
            this.owner.lastBadHtml = url;
        }
    }
}
