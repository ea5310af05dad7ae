/*
 * Two mutable statics that the caller must set before use. ImageCacheTest sets aX to the
 * application and bh to its cache directory path.
 */
package com.selritra.adsdk.simple.runtime;

import android.content.Context;

/**
 * The SDK's run-time settings, given by its caller: the app's context and the disk cache folder.
 */
public final class RT {
	public static Context aX;
	public static String bh;
}
