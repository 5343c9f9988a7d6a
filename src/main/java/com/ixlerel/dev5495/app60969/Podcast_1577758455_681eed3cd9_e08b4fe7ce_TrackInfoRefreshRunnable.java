package com.ixlerel.dev5495.app60969;

final class Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoRefreshRunnable
implements Runnable {
    final Podcast_1577758455_681eed3cd9_e08b4fe7ce this$0;
    final AudioItem item;

    Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoRefreshRunnable(Podcast_1577758455_681eed3cd9_e08b4fe7ce podcast_1577758455_681eed3cd9_e08b4fe7ce, AudioItem audioItem) {
        this$0 = podcast_1577758455_681eed3cd9_e08b4fe7ce;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.endTrackInfoFetch();
        this$0.resetTrackInfoScroll();
        this$0.trackInfoTitle = this.item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.item.description;
        this$0.fillTrackInfoView();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
