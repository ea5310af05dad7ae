/*
 * Helpers shared by the test classes: a bounded polling loop over Robolectric's main looper, the
 * logged messages for one tag in order, and launching an activity intent that the application
 * recorded as started.
 */
package jp.co.evvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests need of the device: its UI thread, its log, and starting this app's activities. */
public final class Device {
    /** Runs the UI thread until done holds, as threads of the plug-in answer there. */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of idling plus a 10 ms sleep, about five seconds in all, before the
        // assert below fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    public static List<String> log(String tag) {
        List<String> messages = new ArrayList<>();
        // ShadowLog records every Log call; only each message's text is kept, in the order it was
        // logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Starts the activity that the plug-in asked for last, as the device does. */
    public static <T extends Activity> T start(Class<T> type) {
        // Removes a recorded start intent; if none was recorded the result is null and the next
        // line throws.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
