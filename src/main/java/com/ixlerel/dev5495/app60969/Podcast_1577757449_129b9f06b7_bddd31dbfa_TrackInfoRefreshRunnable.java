package com.ixlerel.dev5495.app60969;

final class Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoRefreshRunnable implements Runnable {

	final AudioItem item;

	Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoRefreshRunnable(Podcast_1577757449_129b9f06b7_bddd31dbfa this$0, AudioItem paramAudioItem) {
		this.outer = this$0;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		this.outer.endTrackInfoFetch();
		this.outer.resetTrackInfoScroll();
		outer.trackInfoTitle = this.item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		this.outer.fillTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	private final Podcast_1577757449_129b9f06b7_bddd31dbfa outer;
}
