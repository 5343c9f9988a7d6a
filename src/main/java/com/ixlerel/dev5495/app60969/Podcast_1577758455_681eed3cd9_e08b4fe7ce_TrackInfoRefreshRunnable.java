package com.ixlerel.dev5495.app60969;

final class Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoRefreshRunnable
implements Runnable {
    final Podcast_1577758455_681eed3cd9_e08b4fe7ce owner;
    final AudioItem item;

    Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoRefreshRunnable(Podcast_1577758455_681eed3cd9_e08b4fe7ce owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.endTrackInfoFetch();
        owner.resetTrackInfoScroll();
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.fillTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
