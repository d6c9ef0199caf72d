package com.cyremex.newsongs;

final class Audio547324$17
implements TrackInfoCallback {
    final Audio547324 this$0;
    final AudioItem val$a;

    Audio547324$17(Audio547324 audio547324, AudioItem audioItem) {
        this.this$0 = audio547324;
        this.val$a = audioItem;
    }

    /**
     * A null info still shows dialog 2, with artist, album and genre blanked. The comment field is
     * always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before the fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        Audio547324.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoGenre = info.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$a.description;
        Audio547324.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        Audio547324.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
