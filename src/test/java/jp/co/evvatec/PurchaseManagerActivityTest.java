/*
 * Runs the purchase activity against the InAppBillingService class from
 * com.android.vending.billing, bound as the billing service. It checks what the activity sends
 * back to the game under the "UnityPlayer" log tag, the toasts it shows and what IabHelper logs.
 * request() makes the plug-in call, launches the PurchaseManagerActivity it asked for and waits
 * until that activity finishes by itself, so every assert sees a completed exchange. JUnit builds
 * a new instance for each test, so items marked owned with setOwned never carry over.
 */
package jp.co.evvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.view.KeyEvent;

import com.android.vending.billing.InAppBillingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerActivityTest {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    private final InAppBillingService store = new InAppBillingService();

    @Before
    public void installStore() {
        // Any bindService to this component name receives this store object, so the activity's
        // billing setup talks to it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store);
    }

    private Activity request(Runnable unityCall) throws InterruptedException {
        unityCall.run();
        Activity purchase = Device.start(PurchaseManagerActivity.class);
        // The activity finishes itself when its request is done; runUntil keeps the UI thread
        // turning until then.
        Device.runUntil(purchase::isFinishing);
        return purchase;
    }

    @Test
    public void purchasesComeBackUnpaidAsErrors() throws InterruptedException {
        request(() -> PurchaseManagerActivity.purchaseRequest(game, "Shop", 0));
        request(() -> PurchaseManagerActivity.purchaseRequest(game, "Shop", 1));
        // Items 0 and 1 both come back cancelled from getBuyIntent, and each is reported through
        // OnPurchaseErrorListener with an empty argument.
        assertEquals(List.of("Shop.OnPurchaseErrorListener(\"\")", "Shop.OnPurchaseErrorListener(\"\")"),
                Device.log("UnityPlayer"));
    }

    @Test
    public void unknownItemClosesWithNothingSent() throws InterruptedException {
        request(() -> PurchaseManagerActivity.purchaseRequest(game, "Shop", 2));
        // Item index 2 is expected to match no product, so the activity closes without sending
        // anything.
        assertEquals(List.of(), Device.log("UnityPlayer"));
    }

    @Test
    public void restoreWithNothingOwnedSendsAnEmptyList() throws InterruptedException {
        request(() -> PurchaseManagerActivity.restoreRequest(game, "Shop"));
        assertEquals(List.of("Shop.OnQueryInventoryFinished(\"\")"), Device.log("UnityPlayer"));
        assertEquals("You have not bought any items", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreSpeaksJapaneseInJapan() throws InterruptedException {
        Locale before = Locale.getDefault();
        // Restored in finally so that a failed request cannot leave later tests in the Japanese
        // locale.
        Locale.setDefault(Locale.JAPAN);
        try {
            request(() -> PurchaseManagerActivity.restoreRequest(game, "Shop"));
        } finally {
            Locale.setDefault(before);
        }
        // The expected text keeps its trailing space, so the comparison is exact.
        assertEquals("購入したアイテムがありません ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedItemWhoseSignatureFailsIsNotRestored() throws InterruptedException {
        // The item is owned but its signature does not verify, so the restored list stays empty
        // and IabHelper logs the purchase data it rejected.
        store.setOwned("jp.co.evvatec.physics.00", "c2lnbmF0dXJl");
        request(() -> PurchaseManagerActivity.restoreRequest(game, "Shop"));
        assertEquals(List.of("Shop.OnQueryInventoryFinished(\"\")"), Device.log("UnityPlayer"));
        assertEquals(List.of("signature verification failed: {\"productId\":\"jp.co.evvatec.physics.00\","
                + "\"purchaseToken\":\"token.jp.co.evvatec.physics.00\",\"purchaseState\":0}"), Device.log("IabHelper"));
    }

    @Test
    public void setupFailsAndClosesWithoutABillingService() throws InterruptedException {
        // Binding the billing action fails, so setup fails and nothing reaches the game.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        request(() -> PurchaseManagerActivity.restoreRequest(game, "Shop"));
        assertEquals(List.of(), Device.log("UnityPlayer"));
    }

    @Test
    public void backKeyDoesNotCloseWhileARequestRuns() throws InterruptedException {
        PurchaseManagerActivity.restoreRequest(game, "Shop");
        // Only create() is run, so the request is still in progress when the back key arrives.
        Activity purchase = Robolectric.buildActivity(PurchaseManagerActivity.class,
                shadowOf(game).getNextStartedActivity()).create().get();
        // The key is consumed while the request runs, and the activity still finishes once the
        // request completes.
        assertTrue(purchase.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(purchase.isFinishing());
        Device.runUntil(purchase::isFinishing);
        assertEquals(List.of("Shop.OnQueryInventoryFinished(\"\")"), Device.log("UnityPlayer"));
    }
}
