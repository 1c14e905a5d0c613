package com.renverix.nctdream.bom;

/**
 * Callback for a URL lookup that shows the track info on success.
 */
final class Audio562872$16 implements UrlInfoTask.Callback {
    final Audio562872 this$0;
    final AudioItem item;

    Audio562872$16(Audio562872 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int code) {
        // Only failure codes -3 and -1 keep the returned HTML; other failures are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
