/*
 * Reacts to loaded metadata by removing dialog 3, resetting the owner's track info fields and
 * filling them from the item and the metadata. It then refreshes the views and shows dialog 2.
 */
package com.ixlerel.dev5495.app60969;

/**
 * Class: TrackInfoMetadataListener
 * A metadata listener that fills in and shows the track info dialog.
 */
final class TrackInfoMetadataListener implements MetadataListener {

    final Podcast_1577758796_771dd8168b_25d812e598 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Podcast_1577758796_771dd8168b_25d812e598 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata) {
        owner.removeDialog(3);
        Podcast_1577758796_771dd8168b_25d812e598.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata gives empty artist, album and year instead of nulls, while the title and
        // description still come from the item.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared, whatever the metadata holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Views are updated only after every field is assigned, and showingTrackInfo is set before
        // updateTrackInfoDialog runs and the dialog is shown.
        Podcast_1577758796_771dd8168b_25d812e598.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Podcast_1577758796_771dd8168b_25d812e598.updateTrackInfoDialog(owner);
        owner.showDialog(2);
    }

}
