package com.cyremex.newsongs;

final class Audio547324$16
implements PlaylistRequest.PlaylistCallback {
    final Audio547324 this$0;
    final AudioItem val$a;

    Audio547324$16(Audio547324 audio547324, AudioItem audioItem) {
        this.this$0 = audio547324;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackItem(TrackItem track) {
        Audio547324.access$3300(this.this$0, this.val$a, track);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Every other error code is ignored and leaves
        // lastErrorMessage unchanged.
        switch (code) {
        default: {
            return;
        }
        case -3: 
        case -1: 
        
        }
        this.this$0.lastErrorMessage = message;
    }
}
