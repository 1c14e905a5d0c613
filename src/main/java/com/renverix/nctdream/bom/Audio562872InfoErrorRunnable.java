/*
 * Closes dialog 3 on the Audio562872 context and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.renverix.nctdream.bom;

import android.widget.Toast;

final class Audio562872InfoErrorRunnable implements Runnable {
    final Audio562872 audio;

    Audio562872InfoErrorRunnable(Audio562872 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
