package com.selritra.adsdk.simple.a;

/**
 * A width and height in pixels.
 */
final class i {
	final int width;
	final int height;

	i(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
