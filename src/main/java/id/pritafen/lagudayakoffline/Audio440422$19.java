package id.pritafen.lagudayakoffline;

import android.widget.Toast;

final class Audio440422$19 implements Runnable {
    final Audio440422 this$0;

    Audio440422$19(Audio440422 paramAudio440422) {
        this.this$0 = paramAudio440422;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
