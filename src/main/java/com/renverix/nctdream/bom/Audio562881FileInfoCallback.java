/*
 * Fills the track info dialog of an Audio562881 screen when info for an item arrives. It closes
 * the waiting dialog, clears old info and takes the title and description from the item. Artist,
 * album and year come from the info, or are blank when it is null.
 */
package com.renverix.nctdream.bom;

final class Audio562881FileInfoCallback implements TrackInfoCallback {
	final Audio562881 audio;
	final AudioItem item;

	Audio562881FileInfoCallback(Audio562881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio562881.DIALOG_GETTING_TRACK_INFO);
		Audio562881.resetTrackInfo(audio);
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio562881.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		Audio562881.prepareTrackInfoDialog(audio);
		audio.showDialog(Audio562881.DIALOG_TRACK_INFO);
	}
}
