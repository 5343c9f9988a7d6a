/*
 * Shows dialog 2 for an item that has no fetched data. Once dialog 3 is removed and the fetch
 * ended, the owner's track info holds only the item's title and description, and every other field
 * is cleared.
 */
package com.ixlerel.dev5495.app60969;

final class Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoRefreshRunnable implements Runnable {
    final Podcast_1577758033_b3bf1d45ec_28174cd472 owner;
    final AudioItem item;
    
    Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoRefreshRunnable(final Podcast_1577758033_b3bf1d45ec_28174cd472 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.endTrackInfoFetch();
        // Dialog 2 is prepared (it opens at the top) before its fields are set.
        this.owner.resetTrackInfoScroll();
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and the shoutcast text are emptied so values from an earlier track
        // cannot show.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fillTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
