/*
 * Adds two fields, set through setParam and setKey, to a plain ImageView, which draws as any
 * ImageView does. The (Context, AttributeSet) constructor is the one that layout inflation calls.
 */
package com.selritra.adsdk.simple.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selritra.adsdk.simple.a.g;

/**
 * An ImageView that remembers the image it was asked to show: the request and its cache key.
 */
public class NetImageView extends ImageView {
	private g param;
	private int key;

	public NetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParam(g param) {
		this.param = param;
	}

	public void setKey(int key) {
		this.key = key;
	}
}
