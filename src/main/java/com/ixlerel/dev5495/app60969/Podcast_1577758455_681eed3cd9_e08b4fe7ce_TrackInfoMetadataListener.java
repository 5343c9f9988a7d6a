/*
 * Turns the metadata loaded for one audio item into the track info dialog. It closes the loading
 * dialog and ends the fetch. Then it fills the owner's track info fields from the item and the
 * metadata, and shows the dialog.
 */
package com.ixlerel.dev5495.app60969;

final class Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoMetadataListener implements MetadataListener {
    final Podcast_1577758455_681eed3cd9_e08b4fe7ce owner;
    final AudioItem item;

    Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoMetadataListener(Podcast_1577758455_681eed3cd9_e08b4fe7ce owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        owner.removeDialog(Podcast_1577758455_681eed3cd9_e08b4fe7ce.DIALOG_LOAD_TRACK_INFO);
        owner.endTrackInfoFetch();
        owner.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with the item's title and description and with
        // artist, album and year left empty.
        if (mediaMetadata != null) {
            owner.trackInfoArtist = mediaMetadata.artist;
            owner.trackInfoAlbum = mediaMetadata.album;
            owner.trackInfoYear = mediaMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.fillTrackInfoView();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoScroll();
        // Every track info field is assigned before showDialog(DIALOG_TRACK_INFO) is called.
        owner.showDialog(Podcast_1577758455_681eed3cd9_e08b4fe7ce.DIALOG_TRACK_INFO);
    }
}
