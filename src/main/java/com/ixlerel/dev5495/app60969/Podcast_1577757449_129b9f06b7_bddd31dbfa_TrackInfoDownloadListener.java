package com.ixlerel.dev5495.app60969;

/**
 * Bound to one AudioItem. Stream info is passed to the outer class together with that item.
 */
final class Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoDownloadListener implements MetadataTask.DownloadListener {

	final AudioItem item;

	Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoDownloadListener(
			Podcast_1577757449_129b9f06b7_bddd31dbfa this$0, AudioItem paramAudioItem) {
		this.outer = this$0;
		this.item = paramAudioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult paramStreamInfo) {
		this.outer.fetchTrackInfo(this.item, paramStreamInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the text in lastBadHtml. Any other code is ignored.
		if (paramInt == -3 || paramInt == -1)
			outer.lastBadHtml = paramString;
	}

	final Podcast_1577757449_129b9f06b7_bddd31dbfa outer;
}
