/*
 * Handles the tags read for a file item: closes dialog 3, resets and refills Audio562872's
 * track-info fields, taking title and description from the item and the tags from the result, then
 * prepares and shows dialog 2.
 */
package com.renverix.nctdream.bom;

final class Audio562872FileInfoCallback implements TrackInfoCallback {
    final Audio562872 audio;
    final AudioItem item;

    Audio562872FileInfoCallback(Audio562872 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // With no tags read, blank strings are stored rather than null.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.updateTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
