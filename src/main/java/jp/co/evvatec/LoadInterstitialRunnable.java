/*
 * Requests a new interstitial ad on the UI thread; InitAd must have created
 * AdManager.interstitialAd.
 */
package jp.co.evvatec;

import com.google.android.gms.ads.AdRequest;

class LoadInterstitialRunnable implements Runnable {
    @Override
    public void run()
    {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        AdManager.interstitialAd.loadAd(adRequest);
    }
}
