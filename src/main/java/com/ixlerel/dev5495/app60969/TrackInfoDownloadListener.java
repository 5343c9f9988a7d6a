package com.ixlerel.dev5495.app60969;

/**
 * Listener for the track info download of one audio item.
 */
final class TrackInfoDownloadListener implements MetadataTask.DownloadListener {

    final Podcast_1577758796_771dd8168b_25d812e598 owner;
    final AudioItem item;

    TrackInfoDownloadListener(Podcast_1577758796_771dd8168b_25d812e598 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // The result goes to the owner unchanged; the owner does all display.
        owner.showTrackInfo(item, result);
    }

    /**
     * Other codes are ignored and leave lastBadHtml unchanged; nothing is shown to the user here.
     */
    @Override
    public final void onError(String badHtml, int code) {
        // keep the stream's address for these two error codes
        if (code == -3 || code == -1)
            owner.lastBadHtml = badHtml;
    }

}
