package com.cyremex.newsongs;

import android.widget.Toast;

final class Audio547324$19
implements Runnable {
    final Audio547324 this$0;

    Audio547324$19(Audio547324 audio547324) {
        this.this$0 = audio547324;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is dismissed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
