package com.renverix.nctdream.bom;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, the order and repeat mode that decide which
 * item comes next, and the playback state of the player holding it. Built from array resources
 * (PlaylistBuilder), expanded with the tracks of its M3U entries (PlaylistExpander), and saved to
 * and loaded from a JSON file in the app's files directory (PlaylistLoader).
 */
public class Playlist {

	public enum AdvanceReason {
		/** The user asked for the next track: a repeated track is left too. */
		MANUAL,
		/** The current track played to its end. */
		COMPLETED
	}

	public enum PlaylistOrder {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/** The builder's name: it tells playlists apart and is the asset folder of their tracks. */
	public final String id;
	/**
	 * For built playlists this is the id; loaded ones take it from the file.
	 */
	public final String folder;
	public String description;
	public String category;
	public String artwork;
	public int capacity;
	public String ownerClass;
	public volatile PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
	public volatile RepeatMode repeatMode = RepeatMode.OFF;
	public volatile AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 means nothing is selected. Any other value is a valid index into items: only
	 * setCurrentIndex and the sequences store it.
	 */
	private volatile int currentIndex = -1;
	/** Item indexes in shuffled order; the same array while nobody shuffles again. */
	private volatile int[] shuffleOrder;

	Playlist(String id, String folder, List<AudioItem> items) {
		// Published under the class lock: see prepareSync.
		synchronized (Playlist.class) {
			this.id = id;
			this.folder = folder;
			// Copied and made unmodifiable, so later changes to the caller's list never reach the
			// playlist.
			this.items = Collections.unmodifiableList(new ArrayList<AudioItem>(items));
		}
	}

	/**
	 * Playlists are built on the managers' worker threads and handed over through static fields;
	 * taking the lock their items were published under orders the caller's reads after that
	 * publication.
	 */
	static void prepareSync() {
		synchronized (Playlist.class) {
			// nothing more: the lock is the barrier
		}
	}

	/**
	 * True when the track arrays hold an M3U entry, which only an expansion turns into tracks.
	 */
	static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(trackTypesResId);
		String[] files = res.getStringArray(filesResId);
		for (int i = 0; i < files.length; i++) {
			if (AudioItem.AudioType.parse(entry(types, i), files[i]) == AudioItem.AudioType.M3U)
				return true;
		}
		return false;
	}

	private static String entry(String[] array, int index) {
		// A null or too-short array gives null, so the other arrays may be shorter than the files
		// array.
		return (array != null && index < array.length) ? array[index] : null;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.uri : null;
	}

	/** By identity, as items of another playlist are other objects. */
	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri))
					return i;
			}
		}
		return -1;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while nothing is selected.
		return index != -1 && index == currentIndex;
	}

	/** -1 clears the selection; other invalid indexes are ignored. */
	public void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	/** Same id: the same playlist, perhaps another copy of it. */
	public boolean isSamePlaylist(Playlist other) {
		// A null id matches nothing, not even another null id.
		return other != null && id != null && id.equals(other.id);
	}

	/** Same playlist with the same items in the same order and the same current index. */
	public boolean sameAs(Object object) {
		if (object == this)
			return true;
		if (!(object instanceof Playlist))
			return false;
		Playlist other = (Playlist) object;
		// The cheap checks come first; items are compared only when these agree.
		if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex)
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.same(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	/** True when both follow one shuffled sequence, as two holders of the same playlist do. */
	public boolean sharesOrder(Playlist other) {
		// Compares array identity, not content: two shuffles that happen to give the same order do
		// not count. A null order never shares.
		return other == this || (other != null && shuffleOrder != null && shuffleOrder == other.shuffleOrder);
	}

	/**
	 * Draws a new shuffled sequence that starts with the current item, so the rest all follow it.
	 */
	public void shuffle() {
		// The current item is left out here and put first below. Example: four items, current 2
		// gives [2, then 0, 1 and 3 in random order]. With nothing selected, every index is
		// shuffled.
		List<Integer> indexes = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			if (i != currentIndex)
				indexes.add(i);
		}
		Collections.shuffle(indexes);
		if (isValidIndex(currentIndex))
			indexes.add(0, currentIndex);
		int[] newOrder = new int[indexes.size()];
		for (int i = 0; i < newOrder.length; i++)
			newOrder[i] = indexes.get(i);
		// This is always a new array, so playlists that shared the old one stop sharing
		// (sharesOrder).
		shuffleOrder = newOrder;
	}

	/**
	 * Moves to the item that follows the current one in the playlist's order and returns its index,
	 * or -1 (the selection unchanged) after the last item unless all tracks repeat. A track that
	 * repeats by itself stays current unless the user moves on.
	 */
	public int next(AdvanceReason reason) {
		if (items.isEmpty())
			return -1;
		// ONE_TRACK only holds on COMPLETED. With nothing selected it falls through to the first
		// item.
		if (repeatMode == RepeatMode.ONE_TRACK && reason != AdvanceReason.MANUAL && isValidIndex(currentIndex))
			return currentIndex;
		int[] sequence = sequence();
		// With nothing selected, positionOf gives -1, so position is 0: the first item of the
		// sequence.
		int position = positionOf(sequence, currentIndex) + 1;
		// Example: at the last of three positions, position is 3. That gives -1 unless ALL_TRACKS
		// wraps it to 0.
		if (position >= sequence.length) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			position = 0;
		}
		currentIndex = sequence[position];
		return currentIndex;
	}

	/**
	 * Moves to the item before the current one in the playlist's order and returns its index, or -1
	 * (the selection unchanged) before the first item unless all tracks repeat.
	 */
	public int previous() {
		if (items.isEmpty())
			return -1;
		int[] sequence = sequence();
		int position = positionOf(sequence, currentIndex);
		// With nothing selected, start at the first item rather than wrapping to the last.
		if (position == -1) {
			position = 0;
		}
		else if (--position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			position = sequence.length - 1;
		}
		currentIndex = sequence[position];
		return currentIndex;
	}

	private int[] sequence() {
		if (order == PlaylistOrder.SHUFFLE) {
			// A shuffle is drawn on first use, and again whenever the item count no longer
			// matches.
			if (shuffleOrder == null || shuffleOrder.length != items.size())
				shuffle();
			return shuffleOrder;
		}
		// Sequential order is 0..n-1, built anew on each call.
		int[] sequence = new int[items.size()];
		for (int i = 0; i < sequence.length; i++)
			sequence[i] = i;
		return sequence;
	}

	private static int positionOf(int[] sequence, int index) {
		for (int i = 0; i < sequence.length; i++) {
			if (sequence[i] == index)
				return i;
		}
		return -1;
	}

	/**
	 * Builds a playlist from the four track arrays of a screen; M3U entries stay as they are.
	 */
	public static class PlaylistBuilder {
		public String name;
		public ExpandMode expandMode;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClass;
		final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context) {
			// The owner is the class of the builder's context.
			ownerClass = context.getClass().getName();
		}

		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources res = context.getResources();
			addTracks(items, res.getStringArray(filesResId), res.getStringArray(titlesResId),
					res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
			return this;
		}

		static void addTracks(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
				String[] types) {
			// One item per file. Titles, descriptions and types may be shorter; see entry.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
						AudioItem.AudioType.parse(entry(types, i), files[i])));
			}
		}

		public Playlist build() {
			// The name serves as both id and folder.
			Playlist playlist = new Playlist(name, name, items);
			playlist.ownerClass = ownerClass;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files directory, or loads one back: load reads
	 * the file and its age (timestamp), readPlaylist then makes the playlist. Its state may be set to
	 * CANCELLED from another thread.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		public volatile LoaderState state = LoaderState.PENDING;
		/** When the loaded file was last written, in milliseconds. */
		public long timestamp;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}

		/**
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read or holds no playlist
		 */
		public void load(Context context, String filename) throws IOException {
			// RUNNING, then DONE or FAILED. A cancel set meanwhile is kept by setState.
			setState(LoaderState.RUNNING);
			try {
				File file = context.getFileStreamPath(filename);
				if (!file.isFile())
					throw new FileNotFoundException(file.getPath());
				// The file's age is taken before its content is read.
				timestamp = file.lastModified();
				InputStream in = new FileInputStream(file);
				String text;
				try {
					text = new String(readAll(in), "UTF-8");
				}
				finally {
					in.close();
				}
				// A cancel during the read returns here without parsing, and the state stays
				// CANCELLED.
				if (isCancelled())
					return;
				json = new JSONObject(text);
				setState(LoaderState.DONE);
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
				// Malformed JSON is reported as an IOException, so callers handle one exception
				// type.
				throw new IOException("Not a playlist: " + filename, e);
			}
			catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/**
		 * Needs a load that reached DONE: only load sets json.
		 */
		public Playlist readPlaylist(Context context) throws IOException {
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++) {
					JSONObject object = array.getJSONObject(i);
					// uri is required, and getString throws without it. The other fields are
					// optional.
					String uri = object.getString("uri");
					AudioItem item = new AudioItem(uri, string(object, "title"), string(object, "description"),
							AudioItem.AudioType.parse(string(object, "type"), uri));
					JSONObject tags = object.optJSONObject("tags");
					if (tags != null) {
						item.artist = string(tags, "artist");
						item.album = string(tags, "album");
						item.year = string(tags, "year");
					}
					items.add(item);
				}
				Playlist loaded = new Playlist(string(json, "id"), string(json, "folder"), items);
				loaded.description = string(json, "description");
				loaded.category = string(json, "category");
				loaded.artwork = string(json, "artwork");
				loaded.capacity = json.optInt("capacity");
				loaded.ownerClass = string(json, "ownerClass");
				// order and repeatMode are required. An unknown name throws
				// IllegalArgumentException, which is also reported as not a playlist.
				loaded.order = PlaylistOrder.valueOf(json.getString("order"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// An out-of-range index is ignored by setCurrentIndex, leaving -1.
				loaded.setCurrentIndex(json.optInt("currentIndex", -1));
				return loaded;
			}
			catch (JSONException | IllegalArgumentException e) {
				throw new IOException("Not a playlist", e);
			}
		}

		public void save(Context context, String filename) throws IOException {
			setState(LoaderState.RUNNING);
			try {
				JSONObject object = new JSONObject();
				object.put("id", playlist.id);
				object.put("folder", playlist.folder);
				// JSONObject.put with a null value drops the key, so null fields are left out and
				// string() reads them back as null.
				object.put("description", playlist.description);
				object.put("category", playlist.category);
				object.put("artwork", playlist.artwork);
				object.put("capacity", playlist.capacity);
				object.put("ownerClass", playlist.ownerClass);
				object.put("order", playlist.order.name());
				object.put("repeatMode", playlist.repeatMode.name());
				// The shuffle order is not saved. A loaded shuffled playlist draws a new one on
				// first use.
				object.put("currentIndex", playlist.currentIndex);
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject entry = new JSONObject();
					entry.put("uri", item.uri);
					entry.put("title", item.title);
					entry.put("description", item.description);
					entry.put("type", item.type != null ? item.type.name() : null);
					JSONObject tags = new JSONObject();
					tags.put("artist", item.artist);
					tags.put("album", item.album);
					tags.put("year", item.year);
					entry.put("tags", tags);
					array.put(entry);
				}
				object.put("items", array);
				// MODE_PRIVATE replaces the whole file rather than appending.
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(object.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				setState(LoaderState.DONE);
			}
			catch (JSONException e) {
				setState(LoaderState.FAILED);
				throw new IOException(e);
			}
			catch (IOException e) {
				setState(LoaderState.FAILED);
				throw e;
			}
		}

		/** A cancel from another thread is not overwritten. */
		private synchronized void setState(LoaderState newState) {
			if (state != LoaderState.CANCELLED)
				state = newState;
		}

		private static String string(JSONObject object, String name) throws JSONException {
			// An absent key and a JSON null both give null, not an exception or the text "null".
			return object.has(name) && !object.isNull(name) ? object.getString(name) : null;
		}
	}

	/**
	 * Makes the tracks of a playlist from a screen's four track arrays, putting in place of each M3U
	 * entry the tracks its address lists. Other entries keep their order. Any M3U that cannot be read
	 * fails the whole expansion.
	 */
	public static class PlaylistExpander {

		/**
		 * Applies to connecting, and again to each read.
		 */
		private static final int TIMEOUT_MILLIS = 15000;

		public String description;
		public String category;
		public String artwork;
		public int capacity;
		public String ownerClass;
		private final String id;
		private final String folder;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(String id, String folder) {
			this.id = id;
			this.folder = folder;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING;
		}

		public boolean isCancelled() {
			return state == PlaylistLoader.LoaderState.CANCELLED;
		}

		/** Also ends a fetch under way. */
		public void cancel() {
			// The state is set before disconnecting, so when the broken read surfaces, addTracks
			// already sees a cancel and not a failure.
			state = PlaylistLoader.LoaderState.CANCELLED;
			// Read once into a local, as readM3u clears the field when it finishes.
			HttpURLConnection open = connection;
			if (open != null)
				open.disconnect();
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel that came before this call is kept.
			if (!isCancelled())
				state = PlaylistLoader.LoaderState.RUNNING;
			List<AudioItem> entries = new ArrayList<AudioItem>();
			PlaylistBuilder.addTracks(entries, files, titles, descriptions, types);
			for (AudioItem entry : entries) {
				// Stops at the first failed M3U. Entries already added stay, but build then
				// returns null.
				if (isCancelled() || state == PlaylistLoader.LoaderState.FAILED)
					break;
				if (entry.type != AudioItem.AudioType.M3U) {
					items.add(entry);
					continue;
				}
				try {
					items.addAll(readM3u(entry.uri));
				}
				catch (IOException e) {
					e.printStackTrace();
					// A read broken by cancel's disconnect leaves the state CANCELLED, not FAILED.
					if (!isCancelled())
						state = PlaylistLoader.LoaderState.FAILED;
				}
			}
			// Only a run with no failure and no cancel becomes DONE.
			if (state == PlaylistLoader.LoaderState.RUNNING)
				state = PlaylistLoader.LoaderState.DONE;
			return this;
		}

		/** The expanded playlist, or null when the expansion failed or was cancelled. */
		public Playlist build() {
			if (state != PlaylistLoader.LoaderState.DONE)
				return null;
			// Order and repeat mode stay at SEQUENTIAL and OFF.
			Playlist playlist = new Playlist(id, folder, items);
			playlist.description = description;
			playlist.category = category;
			playlist.artwork = artwork;
			playlist.capacity = capacity;
			playlist.ownerClass = ownerClass;
			return playlist;
		}

		/**
		 * Entries are addresses, relative ones taken from the M3U's own; an "#EXTINF:seconds,title"
		 * line names the entry after it, "artist - title" giving its artist too.
		 */
		private List<AudioItem> readM3u(String address) throws IOException {
			URL base = new URL(address);
			HttpURLConnection http = (HttpURLConnection) base.openConnection();
			http.setConnectTimeout(TIMEOUT_MILLIS);
			http.setReadTimeout(TIMEOUT_MILLIS);
			// Published so that cancel can disconnect it.
			connection = http;
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try {
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
					throw new IOException(address + ": HTTP " + http.getResponseCode());
				BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
				String line;
				String title = null;
				// A cancel stops the reading. The tracks read so far are returned, but the state
				// stays CANCELLED, so build gives null.
				while ((line = reader.readLine()) != null && !isCancelled()) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						// Example: "#EXTINF:215,Artist - Song" gives the title "Artist - Song",
						// split below. Without a comma there is no title.
						title = (comma != -1) ? line.substring(comma + 1).trim() : null;
					}
					else if (line.length() > 0 && !line.startsWith("#")) {
						// A bare file name resolves against the M3U's own address, into the same
						// directory.
						String uri = new URL(base, line).toString();
						String artist = null;
						// Splits at the first " - ": "A - B - C" gives artist "A" and title "B -
						// C".
						if (title != null && title.contains(" - ")) {
							artist = title.substring(0, title.indexOf(" - ")).trim();
							title = title.substring(title.indexOf(" - ") + 3).trim();
						}
						if (title == null || title.length() == 0)
							title = uri.substring(uri.lastIndexOf('/') + 1);
						AudioItem track = new AudioItem(uri, title, null, AudioItem.AudioType.parse(null, uri));
						track.artist = artist;
						tracks.add(track);
						// A title applies to the next entry only.
						title = null;
					}
				}
				reader.close();
			}
			finally {
				// Also runs when the request fails. Clearing the field first keeps a later cancel
				// off a finished connection.
				connection = null;
				http.disconnect();
			}
			return tracks;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}
}
