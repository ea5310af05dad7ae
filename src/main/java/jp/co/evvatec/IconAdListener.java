/*
 * Logs each icon-ad callback at debug level under the tag Unity. Each line includes the spot id
 * the listener was built with, which is 0 for the game spot and 1 for the menu spot in
 * initImobileIconAd.
 */
package jp.co.evvatec;

import android.util.Log;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

class IconAdListener extends ImobileSdkAdListener {
    private final int adId;

    IconAdListener(int adId)
    {
        this.adId = adId;
    }

    @Override
    public void onAdReadyCompleted()
    {
        Log.d("Unity", "[i-mobile icon ad log][@@SUCCESS@@]onAdReadyCompleted on -> " + adId);
    }

    @Override
    public void onAdShowCompleted()
    {
        Log.d("Unity", "[i-mobile icon ad log][@@SUCCESS@@]onAdShowCompleted on -> " + adId);
    }

    @Override
    public void onAdCliclkCompleted()
    {
        Log.d("Unity", "[i-mobile icon ad log][@@SUCCESS@@]onAdCliclkCompleted on -> " + adId);
    }

    @Override
    public void onAdCloseCompleted()
    {
        Log.d("Unity", "[i-mobile icon ad log][@@SUCCESS@@]onAdCloseCompleted on -> " + adId);
    }

    @Override
    public void onFailed(FailNotificationReason reason)
    {
        // A failure logs two lines: the spot id first, then the reason the SDK passes in.
        Log.d("Unity", "[i-mobile icon ad log][##ERROR##]onFailed on -> " + adId);
        Log.d("Unity", "    -- Cause --> " + reason.toString());
    }
}
