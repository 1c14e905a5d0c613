/*
 * Shows the track info dialog for an item using only its own title and description. It closes the
 * waiting dialog and clears old info, blanks the artist, album, year and shoutcast fields, then
 * refreshes the views and opens the dialog.
 */
package com.renverix.nctdream.bom;

final class Audio562881ItemInfoRunnable implements Runnable {
	final Audio562881 audio;
	final AudioItem item;

	Audio562881ItemInfoRunnable(Audio562881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio562881.DIALOG_GETTING_TRACK_INFO);
		Audio562881.resetTrackInfo(audio);
		// Here the dialog is prepared before the fields are filled, unlike in
		// Audio562881FileInfoCallback.
		Audio562881.prepareTrackInfoDialog(audio);
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		Audio562881.updateTrackInfoViews(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(Audio562881.DIALOG_TRACK_INFO);
	}
}
