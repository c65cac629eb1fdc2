/*
 * Holds the URI and file path of one delete request and turns the FileCheckTask result into cache
 * updates and a broadcast.
 */
package com.torvevio.morocco16;

/**
 * Finishes AudioCacheService.deleteDownload once its FileCheckTask has run: a file that is gone
 * leaves the entry incomplete and READY and is broadcast as DELETED; a file still on disk is
 * broadcast as an ERROR with a message.
 */
final class FileCheckCallback {
	final AudioCacheService service;
	final String downloadUri;
	final String filePath;

	FileCheckCallback(AudioCacheService service, String downloadUri, String filePath) {
		this.service = service;
		this.downloadUri = downloadUri;
		this.filePath = filePath;
	}

	final void onFileChecked(boolean gone) {
		if (gone) {
			// The entry is marked incomplete and READY before the broadcast, so a receiver that
			// reads the cache already sees the file as gone.
			this.service.setComplete(this.downloadUri, false);
			this.service.setStatus(this.downloadUri, CacheItemState.READY);
			this.service.broadcastDeleted(this.downloadUri, this.filePath);
		}
		else {
			this.service.broadcastErrorMessage(this.filePath, "Unable to delete " + this.filePath);
		}
	}
}
