/*
 * Reports a failed track-info lookup by closing the waiting dialog and showing a long toast.
 */
package com.renverix.nctdream.bom;

import android.widget.Toast;

final class Audio562881InfoErrorRunnable implements Runnable {
	final Audio562881 audio;

	Audio562881InfoErrorRunnable(Audio562881 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio562881.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
