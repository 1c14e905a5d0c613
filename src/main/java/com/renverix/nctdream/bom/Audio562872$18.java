package com.renverix.nctdream.bom;

/**
 * Shows track info with only the item's title and description.
 */
final class Audio562872$18 implements Runnable {
    final Audio562872 this$0;
    final AudioItem item;

    Audio562872$18(Audio562872 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, while the callback in
        // Audio562872$17 sets them first.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
