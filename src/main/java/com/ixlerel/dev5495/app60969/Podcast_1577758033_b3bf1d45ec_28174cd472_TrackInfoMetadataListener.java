/*
 * Turns a finished tag load for one AudioItem into the owner's track info dialog. The fetch is
 * ended, the item's title and description are copied along with the loaded artist, album and year,
 * and dialog 2 is filled and shown.
 */
package com.ixlerel.dev5495.app60969;

final class Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoMetadataListener implements MetadataListener {
    final Podcast_1577758033_b3bf1d45ec_28174cd472 owner;
    final AudioItem item;
    
    Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoMetadataListener(final Podcast_1577758033_b3bf1d45ec_28174cd472 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onMetadataLoaded(final MediaMetadata mediaMetadata) {
        // Dialog 3 is removed before dialog 2 is built and shown.
        this.owner.removeDialog(3);
        this.owner.endTrackInfoFetch();
        // The title always comes from the item, never from the loaded tags.
        this.owner.trackInfoTitle = this.item.title;
        if (mediaMetadata != null) {
            this.owner.trackInfoArtist = mediaMetadata.artist;
            this.owner.trackInfoAlbum = mediaMetadata.album;
            this.owner.trackInfoYear = mediaMetadata.year;
        }
        else {
            // A null metadata result still shows dialog 2, with blank tag fields rather than those
            // of an earlier track.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this path, even when metadata is present.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.fillTrackInfoView();
        this.owner.showingTrackInfo = true;
        this.owner.resetTrackInfoScroll();
        this.owner.showDialog(2);
    }
}
