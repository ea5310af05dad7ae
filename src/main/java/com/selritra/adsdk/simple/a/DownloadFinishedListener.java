/*
 * Runs on the UI thread, where the downloader hands it the bytes. The bytes go to disk before the
 * lock is taken. One bitmap is then decoded, for the first pending request with a matching key,
 * and reused for every later match. Each matched request is removed from
 * ImageCache.pendingRequests as it is served.
 */
package com.selritra.adsdk.simple.a;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.util.Iterator;

/**
 * Takes a finished download on the UI thread: saves it to the disk cache, decodes it at the
 * requested size into the memory cache, and sets it on the view of each pending request for the
 * key, round when asked, then drops the request and calls its listener.
 */
final class DownloadFinishedListener implements com.selritra.adsdk.simple.d.a.a {

	/**
	 * The cache argument is not kept.
	 */
	DownloadFinishedListener(ImageCache cache) {
	}

	public void a(int key, byte[] data) {
		ImageCache.saveToDisk(key, data);
		// The list stays locked for the whole walk, decode included, so other code that locks the
		// same list can't add or remove requests meanwhile.
		synchronized (ImageCache.pendingRequests) {
			Bitmap bmp = null;
			for (Iterator it = ImageCache.pendingRequests.iterator(); it.hasNext();) {
				PendingRequest request = (PendingRequest) it.next();
				if (request.key != key) {
					continue;
				}
				if (bmp == null) {
					// The decode is sized by the first matching request only. Example: requests
					// for key 7 at 100×100 and at 300×300 both get the bitmap decoded for 100×100.
					bmp = ImageCache.loadFromDisk(key, request.width, request.height);
					if (bmp == null) {
						// A failed decode returns at once: this request and every later one for
						// the key stay pending, and their listeners are not called.
						return;
					}
				}
				ImageView iv = request.getView();
				// A round request gets its own rounded copy; non-round requests share the one
				// decoded bitmap.
				iv.setImageBitmap(request.round ? ImageCache.roundBitmap(bmp) : bmp);
				// Removing the request is what lets pendingRequests empty out, which
				// ImageCacheTest waits for.
				it.remove();
				if (request.listener != null) {
					request.listener.k();
				}
			}
		}
	}
}
