/*
 * Passes a stream info lookup back to Audio562881: a result goes to showTrackInfo with the item,
 * error codes -3 and -1 store the url in lastBadHtml, and other codes are ignored.
 */
package com.renverix.nctdream.bom;

final class Audio562881StreamInfoCallback implements UrlInfoTask.Callback {
	final Audio562881 audio;
	final AudioItem item;

	Audio562881StreamInfoCallback(Audio562881 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errCode) {
		if (errCode == -3 || errCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
