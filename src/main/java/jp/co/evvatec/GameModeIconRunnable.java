/*
 * Maps in-game to icon spot 0 and menu to spot 1, then asks AdManager to switch to that spot on
 * the UI thread.
 */
package jp.co.evvatec;

import android.app.Activity;

class GameModeIconRunnable implements Runnable {
    private final boolean ingame;
    private final Activity _activity;

    GameModeIconRunnable(boolean ingame, Activity activity)
    {
        this.ingame = ingame;
        this._activity = activity;
    }

    @Override
    public void run()
    {
        AdManager.setImobileIconAd(ingame ? 0 : 1, _activity);
    }
}
