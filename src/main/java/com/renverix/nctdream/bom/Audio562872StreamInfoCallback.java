/*
 * Returns a UrlInfoTask's outcome for one item to Audio562872: metadata is shown with that item
 * through showTrackInfo, and a failure may store its URL in lastBadHtml.
 */
package com.renverix.nctdream.bom;

final class Audio562872StreamInfoCallback implements UrlInfoTask.Callback {
    final Audio562872 audio;
    final AudioItem item;

    Audio562872StreamInfoCallback(Audio562872 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String url, int code) {
        // Only failure codes -3 and -1 record the URL; other failures are ignored.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = url;
        }
    }
}
