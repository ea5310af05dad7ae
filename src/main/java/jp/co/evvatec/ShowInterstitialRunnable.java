/*
 * Shows the interstitial only when one has loaded, then clears the flag.
 */
package jp.co.evvatec;

class ShowInterstitialRunnable implements Runnable {
    @Override
    public void run()
    {
        if(AdManager.adloaded)
        {
            AdManager.interstitialAd.show();
            AdManager.adloaded = false;
        }
    }
}
