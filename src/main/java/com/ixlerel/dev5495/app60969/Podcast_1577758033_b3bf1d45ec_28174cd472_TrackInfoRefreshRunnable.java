package com.ixlerel.dev5495.app60969;

final class Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoRefreshRunnable implements Runnable {
    final Podcast_1577758033_b3bf1d45ec_28174cd472 this$0;
    final AudioItem val$item;
    
    Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoRefreshRunnable(final Podcast_1577758033_b3bf1d45ec_28174cd472 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.gotTrackInfoError();
        // Dialog 2 is prepared (it opens at the top) before its fields are set.
        this.this$0.disallowTrackInfoDownload();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
