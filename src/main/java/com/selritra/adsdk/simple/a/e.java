/*
 * DownloadFinishedListener calls k() on the UI thread right after it sets a request's bitmap.
 */
package com.selritra.adsdk.simple.a;

/**
 * The caller's listener: k() is called once the image is set.
 */
public interface e {
	void k();
}
