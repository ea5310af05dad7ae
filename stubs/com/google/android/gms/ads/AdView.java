/*
 * Stand-in for AdMob's banner view (the AdMob service is not served): a plain labelled box that
 * logs each ad request under the tag "AdMob".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("AD");
        setTextColor(Color.WHITE);
        setBackgroundColor(0xFF1565C0);
    }

    public void loadAd(AdRequest request) {
        // Only logs; AdMob's loadAd fetches an ad and shows it.
        Log.i("AdMob", "banner ad requested");
    }
}
