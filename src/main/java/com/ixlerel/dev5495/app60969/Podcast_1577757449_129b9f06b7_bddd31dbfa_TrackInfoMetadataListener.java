package com.ixlerel.dev5495.app60969;

final class Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoMetadataListener implements MetadataListener {
	final Podcast_1577757449_129b9f06b7_bddd31dbfa outer;
	final AudioItem item;

	Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoMetadataListener(Podcast_1577757449_129b9f06b7_bddd31dbfa this$0, AudioItem paramAudioItem) {
		this.outer = this$0;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata paramMediaMetadata) {
		outer.removeDialog(3);
		this.outer.endTrackInfoFetch();
		outer.trackInfoTitle = this.item.title;
		if (paramMediaMetadata != null) {
			outer.trackInfoArtist = paramMediaMetadata.artist;
			outer.trackInfoAlbum = paramMediaMetadata.album;
			outer.trackInfoYear = paramMediaMetadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		this.outer.fillTrackInfoView();
		outer.showingTrackInfo = true;
		this.outer.resetTrackInfoScroll();
		outer.showDialog(2);
	}
}
