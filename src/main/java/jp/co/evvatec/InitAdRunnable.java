/*
 * Sets up the ads on the UI thread: icon spots first, then the banner layout if no banner exists
 * yet, and finally a fresh interstitial with its listener and first load request. The banner, icon
 * loader and interstitial are stored in AdManager's static fields for the other runnables to use.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

class InitAdRunnable implements Runnable
{

    private final boolean isJapanese;
    private final float wWidth;
    private final float wHeight;
    private final Activity _activity;


    InitAdRunnable(Activity activity, boolean isJapanese, float wWidth, float wHeight)
    {
        this._activity = activity;
        this.isJapanese = isJapanese;
        this.wWidth = wWidth;
        this.wHeight = wHeight;
    }

    @Override
    public void run()
    {
        Resources _res = _activity.getResources();

        View layout;
        // Loaders for both spots are built before setImobileIconAd is asked for the menu spot (1).
        AdManager.initImobileIconAd(_activity, wWidth, wHeight);
        AdManager.setImobileIconAd(1, _activity);

        // The banner layout is inflated and added only on the first run; later runs reuse it.
        if(AdManager.m_BannerView == null)
        {
            layout = _activity.getLayoutInflater().inflate(
                    _res.getIdentifier("admob_banner_layout", "layout", _activity.getPackageName()),null);

            AdManager.m_BannerView = layout.findViewById(_res.getIdentifier("bannerView","id", _activity.getPackageName()));
            AdManager.setAstaIconAd(_activity, layout, _res, isJapanese, wHeight);

            AdRequest _adRequest = new AdRequest.Builder().build();
            AdManager.m_BannerView.loadAd(_adRequest);
            // scale relative to a 2:3 base aspect
            float tScale = wHeight / wWidth;
            float sScale = tScale / 0.6666667f;
            int xOffset = 0;
            int yOffset = (int)(41 * sScale);
            float totalXOffset = 20 + (1.0f - sScale) / 2.0f * wWidth;
            xOffset = (int) totalXOffset + 60;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(xOffset,0, 0, yOffset);
            // The banner sits at the bottom left, offset by those margins, and wraps its content.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            AdManager.m_BannerView.setLayoutParams(lp);
            RelativeLayout.LayoutParams layoutMaster = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
            _activity.addContentView(layout, layoutMaster);

            // Kept hidden until BannerVisibility shows it.
            AdManager.m_BannerView.setVisibility(View.GONE);
        }

        AdManager.interstitialAd = new InterstitialAd(_activity);
        AdManager.interstitialAd.setAdUnitId(AdManager.unitID);
        AdManager.interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded()
            {
                // adloaded is set only when the ad itself reports that it has loaded.
                if(AdManager.interstitialAd.isLoaded())
                {
                    AdManager.adloaded = true;
                }
            }

            @Override
            public void onAdClosed()
            {
                // Closing an ad starts the next load and sends OnAdClose to the Unity object named
                // AdManager.
                AdManager.loadInterstitialAd(_activity);
                UnityPlayer.UnitySendMessage("AdManager", "OnAdClose", "");
            }

        });

        AdManager.loadInterstitialAd(_activity);

    }
}
