/*
 * Shows the track info dialog for one item without any metadata. After closing the loading dialog
 * and ending the fetch, it fills the owner's fields with the item's title and description, leaves
 * the other fields empty, and opens the dialog.
 */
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
        owner.removeDialog(Podcast_1577758455_681eed3cd9_e08b4fe7ce.DIALOG_LOAD_TRACK_INFO);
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
        owner.showDialog(Podcast_1577758455_681eed3cd9_e08b4fe7ce.DIALOG_TRACK_INFO);
    }
}
