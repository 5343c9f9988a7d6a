package com.ixlerel.dev5495.app60969;

/**
 * Bound to one AudioItem. Stream info is passed to the owner together with that item.
 */
final class Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoDownloadListener implements MetadataTask.DownloadListener {

	final AudioItem item;

	Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoDownloadListener(
			Podcast_1577757449_129b9f06b7_bddd31dbfa owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		this.owner.showStreamInfo(this.item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only codes -3 and -1 keep the stream's address in lastBadHtml. Any other code is ignored.
		if (code == -3 || code == -1)
			owner.lastBadHtml = url;
	}

	final Podcast_1577757449_129b9f06b7_bddd31dbfa owner;
}
