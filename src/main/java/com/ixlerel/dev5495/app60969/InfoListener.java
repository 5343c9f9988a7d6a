/*
 * Metadata callback that fills the owner's track-info fields from the item and the loaded
 * metadata, then shows dialog 2. It first removes dialog 3 and resets the info state, so values
 * from an earlier track do not remain. When metadata is null, artist, album and year are set to
 * empty strings.
 */
package com.ixlerel.dev5495.app60969;

final class InfoListener implements MetadataListener {
    final Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner;
    final AudioItem item;

    InfoListener(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final MediaMetadata metadata) {
        owner.removeDialog(3);
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.resetInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is cleared here whatever the metadata holds, and the description always
        // comes from the item.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.refreshInfoView(owner);
        owner.showingTrackInfo = true;
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.prepareInfoDialog(owner);
        owner.showDialog(2);
    }
}
