/*
 * Runnable that shows dialog 2 with only the item's title and description, setting artist, album,
 * year and shoutcast text to empty strings. It removes dialog 3 and resets the info state first.
 * Unlike InfoListener, it calls prepareInfoDialog before assigning the fields rather than after
 * refreshing the view.
 */
package com.ixlerel.dev5495.app60969;

final class InfoReadyRunnable implements Runnable {
    final Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner;
    final AudioItem item;

    InfoReadyRunnable(Podcast_1577758973_1e5e4e77a5_dd5d7660a8 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.resetInfoState(owner);
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.prepareInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Podcast_1577758973_1e5e4e77a5_dd5d7660a8.refreshInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
