/*
 * Implements the downloader's callback with empty bodies, so a download handed to it has no
 * effect; the constructor ignores its argument.
 */
package com.selritra.adsdk.simple.a;

/**
 * Download listener that ImageCache makes and hands to no one; it does nothing.
 */
final class NoOpDownloadListener implements com.selritra.adsdk.simple.d.a.a {

	NoOpDownloadListener(ImageCache cache) {
	}

	public void a(int key, byte[] data) {
	}
}
