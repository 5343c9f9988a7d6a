/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * got; no other dialog opens in its place.
 */
package com.ixlerel.dev5495.app60969;

import android.widget.Toast;

final class Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoErrorRunnable implements Runnable {

	Podcast_1577757449_129b9f06b7_bddd31dbfa_TrackInfoErrorRunnable(Podcast_1577757449_129b9f06b7_bddd31dbfa owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	private final Podcast_1577757449_129b9f06b7_bddd31dbfa owner;
}
