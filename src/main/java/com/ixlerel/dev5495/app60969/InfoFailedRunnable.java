/*
 * Runnable that, when run, removes dialog 3 from the owner and shows a long toast with the
 * unable-to-get-track-info string.
 */
package com.ixlerel.dev5495.app60969;

import android.widget.Toast;

final class InfoFailedRunnable implements Runnable {
    final Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner;

    InfoFailedRunnable(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
