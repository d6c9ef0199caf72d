package com.cyremex.newsongs;

final class Audio547324$18
implements Runnable {
    final Audio547324 this$0;
    final AudioItem val$a;

    Audio547324$18(Audio547324 audio547324, AudioItem audioItem) {
        this.this$0 = audio547324;
        this.val$a = audioItem;
    }

    /**
     * Shows dialog 2 with only the title and description filled. Unlike the info callback,
     * access$5500 runs here before the fields are set.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio547324.access$5300(this.this$0);
        Audio547324.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audio547324.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
