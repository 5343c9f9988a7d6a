/*
 * Runs when track info could not be fetched. It closes the loading dialog and shows a long toast
 * saying so, with the owner as the toast's context.
 */
package com.ixlerel.dev5495.app60969;

import android.widget.Toast;

final class Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoErrorRunnable
implements Runnable {
    final Podcast_1577758455_681eed3cd9_e08b4fe7ce owner;

    Podcast_1577758455_681eed3cd9_e08b4fe7ce_TrackInfoErrorRunnable(Podcast_1577758455_681eed3cd9_e08b4fe7ce owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast_1577758455_681eed3cd9_e08b4fe7ce.DIALOG_LOAD_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
