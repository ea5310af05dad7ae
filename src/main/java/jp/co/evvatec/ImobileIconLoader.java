/*
 * Builder collects a numeric id and a spot id. build() registers the listener with ImobileSdkAd
 * for that spot, makes the loader and stores it in the static map, replacing any earlier loader
 * under the same id. Callers then get it through getLoader and call readyIcon, which starts the
 * spot and reports whether ads are ready. canShowIcon measures from the time showIcon last
 * stamped, and a new loader starts at 0, so its first check passes.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

/**
 * Icon ad loader of one i-mobile spot, kept under the id that its Builder gives (0 = game spot,
 * 1 = menu spot); it requests the spot's icons and shows them in AdManager's icon group.
 */
class ImobileIconLoader
{
    /**
     * Static, so loaders outlive the Activity they were built with; readyIcon swaps in the current
     * one.
     */
    private static final SparseArray<ImobileIconLoader> loaders = new SparseArray<ImobileIconLoader>();
    // 同じスポットのアイコンを再表示できるまでの間隔（ミリ秒）
    private static final long mInterval = 10 * 1000;

    private final String spotId;
    private Activity activity;
    /**
     * 0 means never shown; since the current time is far beyond 10 seconds after 0, the first
     * canShowIcon() is true.
     */
    private long lastShowTime = 0;

    private ImobileIconLoader(String spotId, Activity activity)
    {
        this.spotId = spotId;
        this.activity = activity;
    }

    static ImobileIconLoader getLoader(int id)
    {
        // Null when no Builder has built a loader under this id.
        return loaders.get(id);
    }

    // 前回の表示からmInterval経過しているか
    boolean canShowIcon()
    {
        // Example: shown at 100000 ms gives false at 105000 (5000 < 10000) and true at 110000.
        return System.currentTimeMillis() - lastShowTime >= mInterval;
    }

    // アイコンロード要求: true when the spot has icons ready to show
    boolean readyIcon(int id, Activity activity)
    {
        // The caller's Activity replaces the stored one, so showIcon attaches to the current
        // screen.
        this.activity = activity;
        ImobileSdkAd.start(spotId);
        return ImobileSdkAd.isShowAd(spotId);
    }

    // The icon group was emptied by the caller, so icons is emptied too before it tracks the
    // new ones through the group's hierarchy listener.
    void showIcon(ArrayList<View> icons)
    {
        icons.clear();
        // Shows into AdManager's static m_IconViewGroup, which must exist before this call.
        ImobileSdkAd.showAd(activity, spotId, AdManager.m_IconViewGroup);
        lastShowTime = System.currentTimeMillis();
    }

    static class Builder
    {
        private int id;
        private String spotId;

        void setSpotId(int id, String spotId)
        {
            this.id = id;
            this.spotId = spotId;
        }

        // インスタンス分散: each spot has a loader of its own here, so there is nothing to spread
        void setUnitInfo(boolean flag)
        {
        }

        ImobileIconLoader build(Activity activity, ImobileSdkAdListener listener)
        {
            ImobileIconLoader loader = new ImobileIconLoader(spotId, activity);
            ImobileSdkAd.setImobileSdkAdListener(spotId, listener);
            // put replaces any loader already under this id, so building twice for one id keeps
            // only the newer loader.
            loaders.put(id, loader);
            return loader;
        }
    }
}
