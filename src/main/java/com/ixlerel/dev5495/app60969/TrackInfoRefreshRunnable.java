/*
 * Removes dialog 3 and shows dialog 2, filled with only the item's title and description. Artist,
 * album, year and shoutcast are set to empty strings.
 */
package com.ixlerel.dev5495.app60969;

/**
 * Class: TrackInfoRefreshRunnable
 * A Runnable that shows the track info dialog with only the item's own title and description.
 */
final class TrackInfoRefreshRunnable implements Runnable {

    final Podcast_1577758796_771dd8168b_25d812e598 owner;
    final AudioItem item;

    TrackInfoRefreshRunnable(Podcast_1577758796_771dd8168b_25d812e598 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast_1577758796_771dd8168b_25d812e598.clearTrackInfo(owner);
        // Unlike TrackInfoMetadataListener, updateTrackInfoDialog runs here before the fields are
        // filled and before showingTrackInfo is set.
        Podcast_1577758796_771dd8168b_25d812e598.updateTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast_1577758796_771dd8168b_25d812e598.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
