/*
 * Two static checks with no state of their own, made before the cache downloads or keeps a file.
 * Each gives false on any doubt: unmounted or read-only storage, or no connectivity service, no
 * active network or one not connected.
 */
package com.torvevio.morocco16;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * The two checks the audio cache makes before it downloads or keeps a file: whether external
 * storage, where the cache folder is, is mounted, and whether there is a network connection.
 */
final class NetworkUtil {
	private NetworkUtil() {
	}

	/**
	 * True when external storage is mounted for reading and writing.
	 */
	static boolean isStorageReady() {
		// MEDIA_MOUNTED_READ_ONLY is a separate state, so read-only storage gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when the active network is connected. Needs the ACCESS_NETWORK_STATE permission.
	 */
	static boolean isOnline(Context context) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}
}
