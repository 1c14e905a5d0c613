package com.renverix.nctdream.bom;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its address (an asset name relative to the playlist folder, a file path
 * or a web address), its texts, its type and the tags artist, album and year.
 */
public class AudioItem implements Parcelable {

	/**
	 * Kind of address an item holds. The track type arrays name these constants, in any case.
	 */
	public enum AudioType {
		ASSET,
		FILE,
		URL,
		STREAM,
		M3U;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		/**
		 * A type name the arrays leave empty or unknown is told from the address: ".m3u" names an
		 * M3U playlist, a web address a file to fetch, a path a local file, anything else an asset.
		 */
		static AudioType parse(String name, String uri) {
			if (name != null) {
				for (AudioType type : values()) {
					// The name is trimmed and compared ignoring case, so " url " picks URL; a name
					// matching no constant falls through to the address rules.
					if (type.name().equalsIgnoreCase(name.trim()))
						return type;
				}
			}
			if (uri == null)
				return ASSET;
			String lower = uri.toLowerCase();
			if (lower.endsWith(".m3u"))
				return M3U;
			if (lower.startsWith("http://") || lower.startsWith("https://"))
				return URL;
			if (lower.startsWith("/") || lower.startsWith("file:"))
				return FILE;
			return ASSET;
		}
	}

	/**
	 * Its address is null, so matches() is false for it even against itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String uri;
	public String title;
	public String description;
	public AudioType type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, AudioType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The item that matches no other, for "no current item".
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return type == AudioType.ASSET;
	}

	/**
	 * Only web addresses can be cached; callers leave out live streams themselves.
	 */
	public boolean isDownloadable() {
		return type == AudioType.URL || type == AudioType.STREAM;
	}

	/**
	 * A web address means something to whoever the item is shared with; an asset or a path does
	 * not.
	 */
	public boolean isUrlShareable() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/**
	 * Items match when they name the same address with the same type, whichever playlist holds
	 * them.
	 */
	public boolean matches(AudioItem other) {
		if (other == this)
			return uri != null;
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	/**
	 * Two missing items are the same too.
	 */
	public static boolean same(AudioItem a, AudioItem b) {
		// a == b makes two nulls, or empty() against itself, the same although matches() is false
		// for them.
		return a == b || (a != null && a.matches(b));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The type goes by its constant name, so reading it back needs a name valueOf knows; null
		// stays null.
		out.writeString(type != null ? type.name() : null);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Reads must follow the write order: address, title, description, type, then the tags.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			String type = in.readString();
			item.type = (type != null) ? AudioType.valueOf(type) : null;
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
