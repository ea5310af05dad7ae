/*
 * The key, view, round flag and listener are fixed at construction, while the cache and tag
 * arguments are not stored. Width and height start at 0 and are set afterwards through the
 * setters. DownloadFinishedListener reads them to size the decode.
 */
package com.selritra.adsdk.simple.a;

import android.widget.ImageView;

/**
 * A display request that waits for its download.
 */
final class PendingRequest {
	final int key;
	final boolean round;
	final e listener;
	private final ImageView view;
	int width;
	int height;

	PendingRequest(ImageCache cache, int key, ImageView view, String tag, boolean round, e listener) {
		this.key = key;
		this.view = view;
		this.round = round;
		this.listener = listener;
	}

	ImageView getView() {
		return view;
	}

	void setWidth(int width) {
		this.width = width;
	}

	void setHeight(int height) {
		this.height = height;
	}
}
