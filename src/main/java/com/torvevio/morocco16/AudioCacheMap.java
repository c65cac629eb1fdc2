/*
 * Keeps per-URI download state in a HashMap of CacheItem. The setters create an entry on first
 * use, and state changes go through changeStatus, so the single listener hears only real
 * transitions. Reads return plain values or a CacheItem copy, so callers never hold a live entry.
 * There are two serial forms: writeTo/readFrom with a version number for files, and
 * writeToParcel/CREATOR without one for intents. Both list the fields in the same order.
 */
package com.torvevio.morocco16;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per track URI. It travels between AudioCacheService and the
 * AudioCacheSaver/AudioCacheLoader services as a Parcelable extra, and those store it in a file
 * with writeTo/readFrom. Entries are read by the cache refresh tasks off the main thread, so every
 * access is synchronized.
 */
public final class AudioCacheMap implements AudioCache, Parcelable {
	/**
	 * Shared sentinel for "no map"; AudioCacheService replaces it with its own map in onCreate.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/** Version of the stored form written by writeTo. */
	private static final int FILE_VERSION = 1;

	/**
	 * Never null. Entries are added, but no method here removes one.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * Held by reference only; a map built by readFrom or CREATOR starts with no listener until
	 * setListener is called.
	 */
	private AudioCacheListener listener;

	AudioCacheMap() {
	}

	/**
	 * This method is private and reached only from synchronized methods, so the caller already
	 * holds the map's lock.
	 */
	private CacheItem getOrAdd(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	/**
	 * Sets the state and tells the listener when it differs from the one held before.
	 */
	private void changeStatus(String uri, CacheItem item, CacheItemState status) {
		CacheItemState old = item.status;
		item.status = status;
		// For example, calling setStatus twice with the same state notifies only once. The
		// listener runs while this map's lock is held.
		if (old != status && listener != null) {
			listener.onStatusChanged(uri, status);
		}
	}

	@Override
	public synchronized boolean isCached(String uri) {
		return items.containsKey(uri);
	}

	@Override
	public synchronized boolean hasFile(String uri) {
		CacheItem item = items.get(uri);
		// An entry still downloading or failed answers false, because only the complete flag is
		// checked.
		return item != null && item.complete;
	}

	@Override
	public synchronized CacheItemState getStatus(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.status : CacheItemState.NONE;
	}

	@Override
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		return (item != null) ? item.filePath : "";
	}

	@Override
	public synchronized String getFileName(String uri) {
		String path = getFilePath(uri);
		// getFilePath is also synchronized; re-entering the lock from the same thread is allowed.
		// For example, /x/cache/audio/a.mp3 gives a.mp3.
		return (path.length() > 0) ? new File(path).getName() : "";
	}

	/**
	 * The app's folder on external storage; the caller creates it before a download.
	 */
	@Override
	public String getDirectory() {
		// Not synchronized, since it reads no map state.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.torvevio.morocco16/cache/audio").getPath();
	}

	/**
	 * The file is named after the last segment of the URI. When a file of that name is on disk
	 * or is the path of another entry, "-1", "-2" ... is put before the extension.
	 */
	@Override
	public synchronized String createFilePath(String uri) {
		String name = null;
		if (uri != null) {
			name = Uri.parse(uri).getLastPathSegment();
		}
		if (name == null || name.length() == 0) {
			name = "audio";
		}
		// For example, my song!.mp3 becomes my_song_.mp3.
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		String base = name;
		String extension = "";
		int dot = name.lastIndexOf('.');
		// Because the test is dot > 0, a leading dot stays in the base: .mp3 stays whole with no
		// extension, while a.b.mp3 splits into a.b and .mp3.
		if (dot > 0) {
			base = name.substring(0, dot);
			extension = name.substring(dot);
		}
		File directory = new File(getDirectory());
		File file = new File(directory, name);
		int count = 1;
		// For example, with a.mp3 on disk and a-1.mp3 recorded for another URI, the loop rejects
		// both and returns a-2.mp3. The check is made now, and a file of the chosen name may still
		// appear before the download creates it.
		while (file.exists() || isPathUsed(file.getPath(), uri)) {
			file = new File(directory, base + "-" + count + extension);
			count++;
		}
		return file.getPath();
	}

	private boolean isPathUsed(String path, String uri) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			// The URI's own entry does not block its recorded path, but a file of that name
			// already on disk still does.
			if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filePath)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public synchronized void setStatus(String uri, CacheItemState status) {
		// For a new URI, the state is compared with a fresh CacheItem's state, and the listener is
		// told only if they differ.
		changeStatus(uri, getOrAdd(uri), status);
	}

	@Override
	public synchronized void setComplete(String uri, boolean complete) {
		getOrAdd(uri).complete = complete;
	}

	@Override
	public synchronized void setFilePath(String uri, String path) {
		// Null is stored as an empty string, so getFilePath and writeUTF never meet null.
		getOrAdd(uri).filePath = (path != null) ? path : "";
	}

	@Override
	public synchronized void setProgress(String uri, int progress) {
		getOrAdd(uri).progress = progress;
	}

	@Override
	public synchronized void setProgressStatus(String uri, int progress, CacheItemState status) {
		CacheItem item = getOrAdd(uri);
		item.progress = progress;
		changeStatus(uri, item, status);
	}

	@Override
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// The copy lets the caller read fields without the lock while other threads keep writing.
		return (item != null) ? new CacheItem(item) : CacheItem.empty();
	}

	@Override
	public synchronized void setListener(AudioCacheListener listener) {
		this.listener = listener;
	}

	/**
	 * Writes every entry; the listener is not stored.
	 */
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// The version comes first, so readFrom can refuse a file in another layout before reading
		// any entry.
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeBoolean(item.complete);
			// States are stored by name: reordering CacheItemState keeps old files readable, but
			// renaming a constant makes readFrom throw.
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
		}
	}

	/**
	 * Reads what writeTo wrote. An unknown version or state name is an IOException.
	 */
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		int version = in.readInt();
		if (version != FILE_VERSION) {
			throw new IOException("Unknown audio cache version " + version);
		}
		AudioCacheMap map = new AudioCacheMap();
		// A truncated file fails on a later read with EOFException, which is an IOException, so
		// the loader reports it as ERROR.
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String uri = in.readUTF();
			CacheItem item = new CacheItem();
			item.filePath = in.readUTF();
			item.complete = in.readBoolean();
			try {
				item.status = CacheItemState.valueOf(in.readUTF());
			}
			catch (IllegalArgumentException e) {
				throw new IOException("Unknown audio cache state", e);
			}
			item.progress = in.readInt();
			map.items.put(uri, item);
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Unlike writeTo, the parcel form has no version number; both ends run this same class.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.filePath);
			dest.writeInt(item.complete ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			int count = source.readInt();
			for (int i = 0; i < count; i++) {
				String uri = source.readString();
				CacheItem item = new CacheItem();
				item.filePath = source.readString();
				item.complete = source.readInt() != 0;
				// An unknown name throws IllegalArgumentException here rather than the IOException
				// that readFrom throws.
				item.status = CacheItemState.valueOf(source.readString());
				item.progress = source.readInt();
				map.items.put(uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
