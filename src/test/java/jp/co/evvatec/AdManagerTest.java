/*
 * Calls the ad plug-in's static entry points the way the game would, on a Robolectric activity. It
 * checks the results through view state, AdManager's static fields and the messages logged under
 * the "AdMob", "IconLoader" and "UnityPlayer" tags. Each call goes through call(), which drains
 * the UI looper so that work the plug-in posts there has run before any assert. startGame wipes
 * the static fields first, so no test sees icons, loaders or load flags left by another.
 * shownSpots turns the tracked icons into spot strings, and spots() builds the expected lists to
 * compare them with.
 */
package jp.co.evvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    /**
     * The spot ids the tests expect each tracked icon to carry as its content description, in game
     * mode and in menu mode.
     */
    private static final String GAME_SPOT = AdManager.IMOBILE_ICON_SPOT_ID_GANE_RIGHT;
    private static final String MENU_SPOT = AdManager.IMOBILE_ICON_SPOT_ID_MENU_RIGHT;
    private Activity game;

    @Before
    public void startGame() {
        // the plug-in's state lives as long as the game's process; each test is a new game
        AdManager.m_IconLoader = null;
        // The flags are reset as well as the views because the interstitial test depends on
        // adloaded and the stopped-icons test on isStopIcon, and a value left over would change
        // what the next test sees.
        AdManager.m_IconViewGroup = null;
        AdManager.m_BannerView = null;
        AdManager.icons = null;
        AdManager.adloaded = false;
        AdManager.isStopIcon = false;
        AdManager.currentSpotFlag = 1;
        // setup() takes the activity through create, start and resume, so it has a window; the
        // banner test checks that the banner view is attached to it.
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void call(Runnable unityCall) {
        unityCall.run();
        // Robolectric's main looper holds posted runnables until it is idled; without this, the
        // plug-in's UI-thread work, such as adding icons or InterstitialAd's onAdLoaded, would not
        // have run yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> shownSpots() {
        List<String> spots = new ArrayList<>();
        // Reads AdManager.icons directly, so it is only called after setGameModeIcon has filled
        // that list; four shown game icons give four GAME_SPOT entries, and after onPause each
        // becomes GAME_SPOT plus ":hidden".
        for (View icon : AdManager.icons) {
            spots.add(icon.getContentDescription() + (icon.getVisibility() == View.VISIBLE ? "" : ":hidden"));
        }
        return spots;
    }

    private static List<String> spots(String spot) {
        List<String> spots = new ArrayList<>();
        // Four copies, matching the four children that setGameModeIcon leaves in the icon group.
        for (int i = 0; i < 4; i++) spots.add(spot);
        return spots;
    }

    @Test
    public void initAdInJapaneseSetsUpIconsAndHiddenBannerAndLoadsInterstitial() {
        call(() -> AdManager.InitAd(game, true, 960, 640));
        assertEquals(View.GONE, AdManager.m_BannerView.getVisibility());
        assertTrue(AdManager.m_BannerView.isAttachedToWindow());
        // Whole lists are compared, not just presence, so a second request or a second loader
        // start during InitAd would fail the test.
        assertEquals(List.of("banner ad requested"), Device.log("AdMob"));
        assertEquals(List.of("loading started"), Device.log("IconLoader"));
        assertEquals(View.VISIBLE, AdManager.m_IconViewGroup.getVisibility());
        assertNotNull(ImobileIconLoader.getLoader(0));
        assertNotNull(ImobileIconLoader.getLoader(1));
        // InitAd also loads the interstitial; adloaded turns true only after InterstitialAd's
        // posted onAdLoaded has run during the idle in call().
        assertTrue(AdManager.adloaded);
    }

    @Test
    public void initAdOtherwiseHidesIconsAndStillSwitchesSpots() {
        call(() -> AdManager.InitAd(game, false, 960, 640));
        assertEquals(View.GONE, AdManager.m_IconViewGroup.getVisibility());
        // No loader is made on this path, yet switching to game mode below still fills the group
        // with four icons.
        assertNull(AdManager.m_IconLoader);
        assertTrue(AdManager.adloaded);
        call(() -> AdManager.setGameModeIcon(game, true));
        assertEquals(4, AdManager.m_IconViewGroup.getChildCount());
    }

    @Test
    public void bannerVisibilityShowsAndHidesWithAFreshAd() {
        call(() -> AdManager.InitAd(game, true, 960, 640));
        call(() -> AdManager.BannerVisibility(game, true));
        assertEquals(View.VISIBLE, AdManager.m_BannerView.getVisibility());
        call(() -> AdManager.BannerVisibility(game, false));
        assertEquals(View.GONE, AdManager.m_BannerView.getVisibility());
        // One entry comes from InitAd, so the show-and-hide pair together added exactly one more
        // request.
        assertEquals(2, Device.log("AdMob").size());
    }

    @Test
    public void gameModeShowsTheGameSpotAndMenuModeTheMenuSpot() {
        call(() -> AdManager.InitAd(game, true, 960, 640));
        call(() -> AdManager.setGameModeIcon(game, true));
        assertEquals(spots(GAME_SPOT), shownSpots());
        // The count stays at four after switching, so a switch replaces the icons rather than
        // adding to them.
        assertEquals(4, AdManager.m_IconViewGroup.getChildCount());
        call(() -> AdManager.setGameModeIcon(game, false));
        assertEquals(spots(MENU_SPOT), shownSpots());
        assertEquals(4, AdManager.m_IconViewGroup.getChildCount());
    }

    @Test
    public void iconVisibilityHidesAndStopsThenShowsAndStarts() {
        call(() -> AdManager.InitAd(game, true, 960, 640));
        call(() -> AdManager.setGameModeIcon(game, true));
        call(() -> AdManager.IconAdVisibility(game, false));
        assertEquals(View.INVISIBLE, AdManager.m_IconViewGroup.getVisibility());
        // Hiding also stops loading, and showing starts it again with the game-mode icons still
        // tracked.
        assertEquals("loading stopped", last(Device.log("IconLoader")));
        call(() -> AdManager.IconAdVisibility(game, true));
        assertEquals(View.VISIBLE, AdManager.m_IconViewGroup.getVisibility());
        assertEquals("loading started", last(Device.log("IconLoader")));
        assertEquals(spots(GAME_SPOT), shownSpots());
    }

    @Test
    public void iconsShownWhileStoppedAreHiddenAndNotTracked() {
        call(() -> AdManager.InitAd(game, true, 960, 640));
        call(() -> AdManager.IconAdVisibility(game, false));
        call(() -> AdManager.setGameModeIcon(game, true));
        // While icons are stopped, the icons added for game mode are left out of tracking and
        // created invisible.
        assertTrue(AdManager.icons.isEmpty());
        assertEquals(View.INVISIBLE, AdManager.m_IconViewGroup.getChildAt(0).getVisibility());
    }

    @Test
    public void pauseHidesTrackedIconsAndResumeShowsThem() {
        call(() -> AdManager.InitAd(game, true, 960, 640));
        call(() -> AdManager.setGameModeIcon(game, true));
        call(() -> AdManager.onPause(game));
        // onPause hides each tracked icon but keeps it in the list, which is why every entry gains
        // ":hidden" instead of disappearing.
        assertEquals(spots(GAME_SPOT + ":hidden"), shownSpots());
        assertEquals("loading stopped", last(Device.log("IconLoader")));
        call(() -> AdManager.OnResume(game));
        assertEquals(spots(GAME_SPOT), shownSpots());
        assertEquals("loading started", last(Device.log("IconLoader")));
        call(() -> AdManager.onDestroy(game));
        assertEquals("loading stopped", last(Device.log("IconLoader")));
        // The loader field is still set after onDestroy, so its visibility can be read here.
        assertEquals(View.INVISIBLE, AdManager.m_IconLoader.getVisibility());
    }

    @Test
    public void clickedIconIsDroppedFromTrackingAndFromTheLoader() {
        call(() -> AdManager.InitAd(game, true, 960, 640));
        call(() -> AdManager.setGameModeIcon(game, true));
        // Index 2 is clicked so that the logged "icon 2 deleted" can be matched to the position
        // the loader was told to drop.
        View clicked = AdManager.icons.get(2);
        clicked.performClick();
        assertEquals(3, AdManager.icons.size());
        assertFalse(AdManager.icons.contains(clicked));
        assertEquals("icon 2 deleted", last(Device.log("IconLoader")));
    }

    @Test
    public void interstitialShowsOnlyWhenLoadedAndOnCloseTellsUnityAndLoadsTheNext() {
        call(() -> AdManager.InitAd(game, true, 960, 640));
        // Cleared by hand so that the first show finds no loaded ad and sends nothing to the game.
        AdManager.adloaded = false;
        call(() -> AdManager.showInterstitialAd(game));
        assertEquals(List.of(), Device.log("UnityPlayer"));
        call(() -> AdManager.loadInterstitialAd(game));
        call(() -> AdManager.showInterstitialAd(game));
        assertEquals("interstitial shown", last(Device.log("AdMob")));
        // InterstitialAd.show posts onAdClosed, and the plug-in answers it by sending OnAdClose
        // with an empty argument; adloaded then ends true, as the close leads to the next ad being
        // loaded.
        assertEquals(List.of("AdManager.OnAdClose(\"\")"), Device.log("UnityPlayer"));
        assertTrue(AdManager.adloaded);
    }

    @Test
    public void dpiScaleIsTheDisplayDensity() {
        // A delta of 0 means the value must equal the display density exactly.
        assertEquals(game.getResources().getDisplayMetrics().density, AdManager.getCurrentDpiScale(game), 0);
    }

    @Test
    public void resourcesKeepTheIdsOfR() {
        String app = game.getPackageName();
        // getIdentifier looks each resource up by name, so each pair checks that the generated R
        // constant is the id held in the resource table.
        assertEquals(R.drawable.ic_launcher, game.getResources().getIdentifier("ic_launcher", "drawable", app));
        assertEquals(R.string.app_name, game.getResources().getIdentifier("app_name", "string", app));
        assertEquals(R.style.AppBaseTheme, game.getResources().getIdentifier("AppBaseTheme", "style", app));
        assertEquals(R.style.AppTheme, game.getResources().getIdentifier("AppTheme", "style", app));
    }

    private static String last(List<String> messages) {
        // Throws on an empty list, so every caller expects at least one message under the tag.
        return messages.get(messages.size() - 1);
    }
}
