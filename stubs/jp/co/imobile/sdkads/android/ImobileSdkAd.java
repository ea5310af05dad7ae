/*
 * Stand-in for i-mobile's ad SDK (the i-mobile ad service is not served). A registered spot gets
 * ready when started, and shows ICON_COUNT placeholder icons, one solid colour per spot, each
 * described by its spot id; the spot's listener hears of each step.
 */
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.HashMap;
import java.util.HashSet;

public class ImobileSdkAd {
    static final int ICON_COUNT = 4;
    private static final HashMap<String, ImobileSdkAdListener> listeners = new HashMap<>();
    private static final HashSet<String> registered = new HashSet<>();
    private static final HashSet<String> ready = new HashSet<>();

    public static void setDpi(double dpi) {
    }

    public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId, int width) {
        registered.add(spotId);
    }

    public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
        listeners.put(spotId, listener);
    }

    /**
     * Readiness and its callback come at once, on the calling thread; the real SDK fetches an ad
     * over the network first.
     */
    public static void start(String spotId) {
        if (!registered.contains(spotId)) {
            listener(spotId).onFailed(FailNotificationReason.PARAM);
            return;
        }
        ready.add(spotId);
        listener(spotId).onAdReadyCompleted();
    }

    public static boolean isShowAd(String spotId) {
        return ready.contains(spotId);
    }

    /**
     * Adds coloured placeholder views instead of fetched ad icons, and shows them even when
     * isShowAd is false.
     */
    public static void showAd(Activity activity, String spotId, ViewGroup parent) {
        int size = (int) (57 * activity.getResources().getDisplayMetrics().density);
        for (int i = 0; i < ICON_COUNT; i++) {
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(new ColorDrawable(0xFF000000 | spotId.hashCode()));
            icon.setContentDescription(spotId);
            parent.addView(icon, size, size);
        }
        Log.i("i-mobile", ICON_COUNT + " icons shown for " + spotId);
        listener(spotId).onAdShowCompleted();
    }

    private static ImobileSdkAdListener listener(String spotId) {
        ImobileSdkAdListener listener = listeners.get(spotId);
        return listener != null ? listener : new ImobileSdkAdListener() {
        };
    }
}
