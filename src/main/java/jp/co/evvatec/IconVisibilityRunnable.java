/*
 * Turns the icon area on or off on the UI thread. It changes the view group's visibility, starts
 * or stops the icon loader, and records the state in AdManager.isStopIcon, which the hierarchy
 * listener reads.
 */
package jp.co.evvatec;

import android.app.Activity;
import android.view.View;

class IconVisibilityRunnable implements Runnable
{
    private final boolean _visible;
    private final Activity _activity;

    IconVisibilityRunnable(boolean _visible, Activity _activity)
    {
        this._visible = _visible;
        this._activity = _activity;
    }

    @Override
    public void run()
    {
        if (_visible)
        {
            if (AdManager.m_IconViewGroup != null)
            {
                AdManager.m_IconViewGroup.setVisibility(View.VISIBLE);
            }

            if (AdManager.m_IconLoader != null)
            {
                AdManager.m_IconLoader.startLoading();
            }
            // Clearing the flag lets the hierarchy listener register new icons again.
            AdManager.isStopIcon = false;
            AdManager.setImobileIconAd(AdManager.currentSpotFlag, _activity);
        }
        else
        {
            if (AdManager.m_IconViewGroup != null)
            {
                AdManager.m_IconViewGroup.setVisibility(View.INVISIBLE);
            }

            if (AdManager.m_IconLoader != null)
            {
                AdManager.m_IconLoader.stopLoading();
            }

            // With the flag set, icons added later are hidden rather than registered.
            AdManager.isStopIcon = true;
            AdManager.setImobileIconAd(AdManager.currentSpotFlag, _activity);
        }
    }
}
