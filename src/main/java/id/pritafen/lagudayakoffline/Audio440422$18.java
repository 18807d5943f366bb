package id.pritafen.lagudayakoffline;

final class Audio440422$18 implements Runnable {
    final AudioItem val$playingItem;

    final Audio440422 this$0;

    Audio440422$18(Audio440422 paramAudio440422, AudioItem paramAudioItem) {
        this.this$0 = paramAudio440422;
        this.val$playingItem = paramAudioItem;
    }

    @Override
    public final void run() {
        // Same display as when the lookup succeeds, but with artist, album, year and shoutcast
        // blanked.
        this.this$0.removeDialog(3);
        Audio440422.access$5300(this.this$0);
        Audio440422.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$playingItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$playingItem.description;
        Audio440422.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
