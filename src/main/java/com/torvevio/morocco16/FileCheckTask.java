/*
 * Serves one delete request. Executed with the file paths, doInBackground deletes and rechecks
 * each file on a worker thread, and onPostExecute passes the combined result to the callback.
 */
package com.torvevio.morocco16;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and checks that none of them is left on disk. The
 * result goes to the FileCheckCallback on the main thread: true when every file is gone.
 */
final class FileCheckTask extends AsyncTask<String, Void, Boolean> {
	private final FileCheckCallback callback;

	FileCheckTask(FileCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean gone = true;
		for (String path : paths) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
			// Checked again after delete, so a file that delete could not remove makes the result
			// false. With no paths the result stays true.
			if (file.exists()) {
				gone = false;
			}
		}
		return Boolean.valueOf(gone);
	}

	@Override
	protected void onPostExecute(Boolean gone) {
		this.callback.onFileChecked(gone.booleanValue());
	}
}
