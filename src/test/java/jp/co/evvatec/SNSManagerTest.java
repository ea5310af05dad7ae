/*
 * Exercises the Twitter and LINE sharing entry points against the local HTTP server that
 * TwitterServer.start points twitter4j at, and against Robolectric's package manager and its
 * record of started activities. Authorization follows the browser path: RequestOAuth starts the
 * authorize page, and approveInBrowser fetches it, follows its redirect into CallBackActivity and
 * waits for that activity to finish, after which IsAccessTwitter is true. The server and its
 * statuses list outlive each test, so tests compare the last status, or the count before and
 * after, instead of the whole list.
 */
package jp.co.evvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.twitter.api.TwitterServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SNSManagerTest {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private TwitterServer twitter;

    @Before
    public void start() throws Exception {
        // Returns the one server of this process, which still holds the statuses posted by earlier
        // tests.
        twitter = TwitterServer.start();
        // a new game has no token stored; this also drops the one the last test's game held
        assertFalse(SNSManager.IsAccessTwitter(game));
    }

    /** The browser: opens the page that the plug-in started and follows its redirect, as when the user approves. */
    private void approveInBrowser() throws Exception {
        // The URL comes from the activity the plug-in started, which is the server's authorize
        // page.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(game).getNextStartedActivity().getDataString()).openConnection();
        // With redirects off, the Location header (the callback URL carrying the verifier) can be
        // read and delivered as an intent instead of being fetched.
        page.setInstanceFollowRedirects(false);
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));
        ResolveInfo target = game.getPackageManager().resolveActivity(callback, 0);
        // Checks that the manifest routes the callback URL to CallBackActivity, the way a
        // browser's VIEW intent is routed on a device.
        assertEquals(CallBackActivity.class.getName(), target.activityInfo.name);
        Activity callbackActivity = Robolectric.buildActivity(CallBackActivity.class, callback).setup().get();
        // Waits for CallBackActivity to finish; the assert that follows checks that a token is
        // then stored.
        Device.runUntil(callbackActivity::isFinishing);
    }

    private void post(Runnable unityCall) {
        unityCall.run();
        // Idled so that the toast the plug-in posts to the UI thread has been shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void authorizedGameTweetsTextAndImage() throws Exception {
        SNSManager.RequestOAuth(game, "key", "secret");
        approveInBrowser();
        assertTrue(SNSManager.IsAccessTwitter(game));

        // With "_j" the toast is Japanese; with "en" below it is English.
        post(() -> SNSManager.PostTweet("ハイスコア 100", "_j"));
        assertEquals("ハイスコア 100", twitter.statuses.get(twitter.statuses.size() - 1));
        assertEquals("ツイートが完了しました", ShadowToast.getTextOfLatestToast());

        // Six bytes; the server reads the form as ISO-8859-1, one character per byte, so it
        // reports "6 bytes".
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 0, (byte) 0xff};
        post(() -> SNSManager.PostTweet("with a picture", png, "en"));
        assertEquals("with a picture [image: 6 bytes]", twitter.statuses.get(twitter.statuses.size() - 1));
        assertEquals("Tweet complete!", ShadowToast.getTextOfLatestToast());

        // a stored token is used: no second authorization
        SNSManager.RequestOAuth(game, "key", "secret");
        // No activity was started, so the stored token was reused without a second trip through
        // the browser.
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    @Test
    public void withoutATokenNothingIsPosted() {
        int posted = twitter.statuses.size();
        post(() -> SNSManager.PostTweet("nothing", "en"));
        // Counts are compared because earlier tests' statuses stay in the shared list.
        assertEquals(posted, twitter.statuses.size());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aTokenTheServerDidNotGiveIsRefusedWithoutAToast() {
        // Stores a token pair the server never issued; IsAccessTwitter still reports true, so the
        // refusal below comes from the server's 401.
        game.getSharedPreferences("ACCESS_TOKEN", Context.MODE_PRIVATE).edit()
                .putString("ACCESS_TOKEN_KEY", "forged").putString("ACCESS_TOKEN_SECRET_KEY", "forged").commit();
        assertTrue(SNSManager.IsAccessTwitter(game));
        int posted = twitter.statuses.size();
        post(() -> SNSManager.PostTweet("forged", "en"));
        assertEquals(posted, twitter.statuses.size());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void lineGetsTheTextOrItsStorePageOpens() {
        SNSManager.PostLine(game, "high score 100");
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(game).getNextStartedActivity().getDataString());
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        shadowOf(game.getPackageManager()).installPackage(line);
        SNSManager.PostLine(game, "high score 100");
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("line://msg/text/high+score+100", intent.getDataString());
    }

    @Test
    public void toastViewShowsTheMessage() {
        post(() -> SNSManager.ToastView(game, "See you"));
        assertEquals("See you", ShadowToast.getTextOfLatestToast());
    }
}
