package id.pritafen.lagudayakoffline;

final class Audio440422$16 implements StreamInfoTask.Listener {
    final AudioItem val$playingItem;

    final Audio440422 this$0;

    Audio440422$16(Audio440422 paramAudio440422, AudioItem paramAudioItem) {
        this.this$0 = paramAudio440422;
        this.val$playingItem = paramAudioItem;
    }

    @Override
    public final void onShoutcastStatus(ShoutcastStatus paramShoutcastStatus) {
        // Passes on the item captured when the request started, not whatever is playing now.
        Audio440422.access$3300(this.this$0, this.val$playingItem, paramShoutcastStatus);
    }

    @Override
    public final void onResponse(String paramString, int paramInt) {
        // Only codes -3 and -1 keep the response text. Other codes are ignored.
        if ((paramInt == -3) || (paramInt == -1))
            this.this$0.lastBadHtml = paramString;
    }
}
