package com.renverix.nctdream.bom;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for ringtones, notification or alarm sounds, registers it
 * with the media store and makes it the default sound of that kind. The screens start it with the
 * AudioItem, the playlist's asset folder and a RingtoneManager type; the result is broadcast locally
 * as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "com.renverix.nctdream.bom.SetRingtoneService.";

	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		// The worker thread's name. IntentService handles intents one at a time on that thread.
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// -1 matches no case in directoryForType, so a missing type ends in ERROR.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		String directory = directoryForType(type);

		Uri soundUri = null;
		// A missing item, uri or kind, or a failed copy, leaves soundUri null and broadcasts
		// ERROR. The default sound is only changed once an entry exists.
		if (item != null && item.uri != null && directory != null) {
			try {
				soundUri = saveSound(item, folder, directory, type);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		if (soundUri != null) {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
			broadcast(BROADCAST_RINGTONE_SET);
		} else {
			broadcast(BROADCAST_ERROR);
		}
	}

	private static String directoryForType(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * Copies the track under its own file name into the shared folder of the kind and returns its
	 * media store entry, flagged for that kind of sound. From Android 10 the media store names the
	 * file in that folder itself and takes no path; before, the file is written there and its path
	 * registered.
	 */
	private Uri saveSound(AudioItem item, String folder, String directory, int type) throws IOException {
		// The file is named after the last path segment of the track's uri.
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && !"".equals(item.title) ? item.title : name);
		// Guessed from the extension; null when it is unknown.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// Flagged only as the chosen kind of sound, not as music.
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		InputStream in = openTrack(item, folder);
		try {
			Uri soundUri = null;
			File file = null;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 the entry is inserted first, placed by DISPLAY_NAME and
				// RELATIVE_PATH, and then written through its uri.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				out = getContentResolver().openOutputStream(soundUri);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new IOException("Cannot create " + dir);
				// A file of the same name already there is overwritten.
				file = new File(dir, name);
				out = new FileOutputStream(file);
			}
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
			// Before Android 10 the entry is inserted only after the file is written, with its
			// path in DATA.
			if (file != null) {
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			return soundUri;
		} finally {
			in.close();
		}
	}

	/** Assets live in the playlist's folder (as the screens open them); other tracks at their address. */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		Uri address = Uri.parse(item.uri);
		String scheme = address.getScheme();
		// No scheme: a plain file system path.
		if (scheme == null)
			return new FileInputStream(item.uri);
		if ("http".equals(scheme) || "https".equals(scheme))
			return new URL(item.uri).openStream();
		// Any other scheme is opened through the content resolver.
		return getContentResolver().openInputStream(address);
	}

	private void broadcast(String action) {
		Intent broadcastIntent = new Intent(action);
		// A receiver's filter must list CATEGORY_DEFAULT as well, since every category of the
		// intent has to be in the filter.
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
