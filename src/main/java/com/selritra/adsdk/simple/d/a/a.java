/*
 * c.a(...) calls this on the UI thread with the whole response body; DownloadFinishedListener and
 * NoOpDownloadListener implement it.
 */
package com.selritra.adsdk.simple.d.a;

/**
 * Hears of a finished download: the bytes fetched for the key.
 */
public interface a {
	void a(int key, byte[] data);
}
