/*
 * Only getters follow and none of them derives a value. The first constructor leaves url null, so
 * l() is true only for it. The second constructor stores its placeholder in the drawable field, so
 * for a URL request m() and n() both return the placeholder. Mode, width and height are passed
 * through unchanged; ImageCacheTest shows how they shape the request.
 */
package com.selritra.adsdk.simple.a;

import android.content.Context;

/**
 * What to display: a local drawable, or an image from a URL at a width and height (0 for the
 * image's own), with a placeholder drawable shown meanwhile, optionally cut round. With both
 * sizes given, mode 0 asks the server for that width and height, any other mode for the width.
 */
public final class g {
	private final Context context;
	private final int drawable;
	private String url;
	private int width;
	private int height;
	private boolean round;
	private int mode;
	private String tag;
	private e listener;

	public g(Context context, int drawable) {
		this.context = context;
		this.drawable = drawable;
	}

	public g(Context context, String url, int width, int height, int placeholder, boolean round, int mode,
			String tag, e listener) {
		// The placeholder goes in through the drawable-only constructor, which is why m() and n()
		// return it for URL requests.
		this(context, placeholder);
		this.url = url;
		this.width = width;
		this.height = height;
		this.round = round;
		this.mode = mode;
		this.tag = tag;
		this.listener = listener;
	}

	public boolean l() {
		// An empty URL still counts as a URL here; only null marks a local drawable.
		return url == null;
	}

	public int m() {
		return drawable;
	}

	public Context getContext() {
		return context;
	}

	public String h() {
		return tag;
	}

	public String getUrl() {
		return url;
	}

	public int o() {
		return width;
	}

	public int p() {
		return height;
	}

	public int n() {
		return drawable;
	}

	public boolean i() {
		return round;
	}

	public int getMode() {
		return mode;
	}

	public e j() {
		return listener;
	}
}
