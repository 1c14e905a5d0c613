package com.renverix.nctdream.bom;

/**
 * Shows track info with only the item's title and description.
 */
final class Audio562872ItemInfoRunnable implements Runnable {
    final Audio562872 audio;
    final AudioItem item;

    Audio562872ItemInfoRunnable(Audio562872 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before dialog 2 is opened.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Here the dialog is prepared before the fields are set, while the callback in
        // Audio562872FileInfoCallback sets them first.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        // No lookup data: only title and description come from the item; the other fields are
        // always empty.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfo();
        // The flag is set before showDialog runs.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
