/*
 * Shows the owner's dialog 2 for an item without fetching anything. It removes dialog 3, ends the
 * fetch and fills the track info from the item's title and description alone, clearing artist,
 * album, year and the shoutcast text.
 */
package com.ixlerel.dev5495.app60969;

final class Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoRefreshRunnable implements Runnable {

	final AudioItem item;

	Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoRefreshRunnable(Podcast_1577757449_129b9f06b7_bddd31dbfa owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		this.owner.endTrackInfoFetch();
		this.owner.resetTrackInfoScroll();
		owner.trackInfoTitle = this.item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = this.item.description;
		this.owner.fillTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Podcast_1577757449_129b9f06b7_bddd31dbfa owner;
}
