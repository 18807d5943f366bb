package id.pritafen.lagudayakoffline;

final class Audio440422$17 implements TrackInfoListener {
    final AudioItem val$playingItem;

    final Audio440422 this$0;

    Audio440422$17(Audio440422 paramAudio440422, AudioItem paramAudioItem) {
        this.this$0 = paramAudio440422;
        this.val$playingItem = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio440422.access$5300(this.this$0);
        // Title and description come from the captured item, not from the lookup result.
        this.this$0.trackInfoTitle = this.val$playingItem.title;
        if (paramTrackInfo != null) {
            this.this$0.trackInfoArtist = paramTrackInfo.artist;
            this.this$0.trackInfoAlbum = paramTrackInfo.album;
            this.this$0.trackInfoYear = paramTrackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$playingItem.description;
        Audio440422.access$5100(this.this$0);
        // Set before showDialog(2) is called.
        this.this$0.showingTrackInfo = true;
        Audio440422.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
