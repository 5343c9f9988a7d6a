/*
 * Turns a finished tag load for one AudioItem into the owner's track info. It removes dialog 3,
 * ends the fetch, copies the item's title and description and the loaded artist, album and year,
 * then fills and shows dialog 2.
 */
package com.ixlerel.dev5495.app60969;

final class Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoMetadataListener implements MetadataListener {
	final Podcast_1577757449_129b9f06b7_bddd31dbfa owner;
	final AudioItem item;

	Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoMetadataListener(Podcast_1577757449_129b9f06b7_bddd31dbfa owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata metadata) {
		owner.removeDialog(3);
		this.owner.endTrackInfoFetch();
		owner.trackInfoTitle = this.item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// A null result still opens dialog 2, with empty tag fields, so values from an earlier
			// track never show.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		this.owner.fillTrackInfoView();
		owner.showingTrackInfo = true;
		this.owner.resetTrackInfoScroll();
		owner.showDialog(2);
	}
}
