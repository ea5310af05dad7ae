/*
 * Shows or hides the shared banner on the UI thread. It assumes AdManager.m_BannerView is set,
 * which BannerVisibility checks before posting.
 */
package jp.co.evvatec;

import android.view.View;

import com.google.android.gms.ads.AdRequest;

class BannerVisibilityRunnable implements Runnable {
    private final boolean _visible;

    BannerVisibilityRunnable(boolean _visible)
    {
        this._visible = _visible;
    }

    @Override
    public void run() {
        if (_visible)
        {
            AdManager.m_BannerView.setVisibility(View.VISIBLE);
        }
        else
        {
            // Hiding also starts a new ad request on the hidden banner.
            AdManager.m_BannerView.setVisibility(View.GONE);
            AdRequest _adRequest = new AdRequest.Builder().build();
            AdManager.m_BannerView.loadAd(_adRequest);
        }

    }
}
