/*
 * An IntentService that runs each request on its worker thread, one request at a time.
 * onHandleIntent reads the extras, then chains copyTrack, which opens the source with openTrack
 * and writes the file, and addToMediaStore, which registers the file. Finally it sets the copy as
 * the system default. Any failure along that chain ends with a null URI, which is reported as
 * ERROR instead of RINGTONE_SET, so every request gets exactly one broadcast.
 */
package com.torvevio.morocco16;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The screens start it
 * with the track (AUDIO_ITEM), the playlist's folder (AUDIO_FOLDER) and one of the RingtoneManager
 * types (RINGTONE_TYPE), after their own checks. The track is copied into the public Ringtones,
 * Notifications or Alarms folder of external storage: an asset from the playlist's folder, a local
 * file (a downloaded or cached copy) as it is, and a remote file is downloaded there. The copy is
 * added to the media store and made the default of its type. RINGTONE_SET (with RINGTONE_TYPE and
 * RINGTONE_URI) or ERROR (with RINGTONE_TYPE) is broadcast, for the screens' SetRingtoneReceivers.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys and actions share the class name as a prefix; senders and receivers must use
	 * these constants.
	 */
	static final String EXTRA_AUDIO_ITEM = "com.torvevio.morocco16.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.torvevio.morocco16.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.torvevio.morocco16.SetRingtoneService.RINGTONE_TYPE";
	static final String EXTRA_RINGTONE_URI = "com.torvevio.morocco16.SetRingtoneService.RINGTONE_URI";
	static final String ACTION_RINGTONE_SET = "com.torvevio.morocco16.SetRingtoneService.RINGTONE_SET";
	static final String ACTION_ERROR = "com.torvevio.morocco16.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is simply dropped, with no broadcast.
		if (intent == null) {
			return;
		}
		AudioItem item = (AudioItem)intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// With no type extra, the track is handled as a ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

		Uri ringtoneUri = null;
		// A missing item also falls through to the ERROR broadcast, with the requested type.
		if (item != null) {
			try {
				File file = copyTrack(item, folder, type);
				ringtoneUri = addToMediaStore(file, item, type);
				// insert can return null; the default is then left unchanged and ERROR is sent.
				if (ringtoneUri != null) {
					RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				ringtoneUri = null;
			}
			catch (SecurityException e) {
				// The system setting needs WRITE_SETTINGS, which the user may not have granted.
				e.printStackTrace();
				ringtoneUri = null;
			}
		}

		Intent result = new Intent(ringtoneUri != null ? ACTION_RINGTONE_SET : ACTION_ERROR);
		// The default category is added so the screens' receivers match the broadcast.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_RINGTONE_TYPE, type);
		if (ringtoneUri != null) {
			result.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
		}
		sendBroadcast(result);
	}

	/**
	 * Copies the track into the public folder of the type under the name its URI ends with. A
	 * partial copy is deleted when the copy fails.
	 */
	private File copyTrack(AudioItem item, String folder, int type) throws IOException {
		// For TYPE_ALARM this is the public Alarms folder; see getDirectoryType.
		File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
		// The result is ignored: a missing folder shows up as an IOException when the file is
		// opened.
		directory.mkdirs();
		// An existing file with the same name is overwritten by the copy.
		File file = new File(directory, getFileName(item));

		// The source is opened before the target file is created, so a source that cannot be
		// opened leaves no file behind.
		InputStream in = openTrack(item, folder);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			}
			finally {
				out.close();
			}
		}
		catch (IOException e) {
			// Removes a partly written file before the error is passed on, so no truncated sound
			// reaches the media store.
			file.delete();
			throw e;
		}
		finally {
			in.close();
		}
		return file;
	}

	/**
	 * Assets are looked up in the playlist's folder when one is set, as the screens do.
	 */
	private InputStream openTrack(AudioItem item, String folder) throws IOException {
		String uri = item.getUri();
		if (item.isAsset()) {
			if (folder != null && folder.length() > 0) {
				// With folder "sounds" and URI "bell.mp3" this opens the asset "sounds/bell.mp3".
				uri = folder + '/' + uri;
			}
			return getAssets().open(uri);
		}
		if (item.isLocalFile()) {
			if (uri.startsWith("content://")) {
				return getContentResolver().openInputStream(Uri.parse(uri));
			}
			if (uri.startsWith("file://")) {
				uri = Uri.parse(uri).getPath();
			}
			return new FileInputStream(uri);
		}
		// Anything that is neither an asset nor a local file is treated as a URL and fetched.
		HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();
		connection.setRequestProperty("Accept", "audio/*");
		// An error status throws here.
		return connection.getInputStream();
	}

	/**
	 * Any row already there for the same file is replaced, so setting one track again does not
	 * add a second entry.
	 */
	private Uri addToMediaStore(File file, AudioItem item, int type) {
		String path = file.getAbsolutePath();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, path);
		values.put(MediaStore.MediaColumns.TITLE, 
				item.getTitle().length() > 0 ? item.getTitle() : file.getName());
		values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(file.getName()));
		values.put(MediaStore.MediaColumns.SIZE, file.length());
		if (item.getArtist().length() > 0) {
			values.put(MediaStore.Audio.AudioColumns.ARTIST, item.getArtist());
		}
		// Exactly one of the three flags is true for the standard types, which lets the system
		// list the sound under that category.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

		Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		// The old row is deleted first, so insert creates a fresh row and a fresh URI that points
		// at the new copy.
		getContentResolver().delete(
				contentUri, 
				MediaStore.MediaColumns.DATA + "=?", 
				new String[] { path });
		return getContentResolver().insert(contentUri, values);
	}

	private static String getDirectoryType(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		// The default case covers TYPE_RINGTONE and any unknown type, to match the default read
		// from the intent.
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}

	/**
	 * The last segment of the track's URI, e.g. "song.mp3" for an asset "music/song.mp3" or for
	 * "http://host/audio/song.mp3?x=1"; "track" for a URI that ends without one.
	 */
	private static String getFileName(AudioItem item) {
		String name = Uri.parse(item.getUri()).getLastPathSegment();
		// A URI ending in "/" has an empty last segment and falls back to "track".
		return (name != null && name.length() > 0) ? name : "track";
	}

	/**
	 * From the file's extension; audio/* when the extension is unknown.
	 */
	private static String getMimeType(String fileName) {
		String mimeType = null;
		int dot = fileName.lastIndexOf('.');
		if (dot >= 0) {
			mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
					fileName.substring(dot + 1).toLowerCase(Locale.US));
		}
		return (mimeType != null) ? mimeType : "audio/*";
	}
}
