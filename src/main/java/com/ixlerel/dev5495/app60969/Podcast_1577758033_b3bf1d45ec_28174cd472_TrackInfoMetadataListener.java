package com.ixlerel.dev5495.app60969;

final class Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoMetadataListener implements MetadataListener {
    final Podcast_1577758033_b3bf1d45ec_28174cd472 this$0;
    final AudioItem val$item;
    
    Podcast_1577758033_b3bf1d45ec_28174cd472_TrackInfoMetadataListener(final Podcast_1577758033_b3bf1d45ec_28174cd472 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onMetadataLoaded(final MediaMetadata mediaMetadata) {
        // Dialog 3 is removed before dialog 2 is built and shown.
        this.this$0.removeDialog(3);
        this.this$0.gotTrackInfoError();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (mediaMetadata != null) {
            this.this$0.trackInfoArtist = mediaMetadata.artist;
            this.this$0.trackInfoAlbum = mediaMetadata.album;
            this.this$0.trackInfoYear = mediaMetadata.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for this path, even when metadata is present.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.createTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.disallowTrackInfoDownload();
        this.this$0.showDialog(2);
    }
}
