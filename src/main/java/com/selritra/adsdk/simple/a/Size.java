/*
 * An immutable pair that SampledDecoder reads as the bound a decoded image must fit within.
 */
package com.selritra.adsdk.simple.a;

/**
 * A width and height in pixels.
 */
final class Size {
	final int width;
	final int height;

	Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
