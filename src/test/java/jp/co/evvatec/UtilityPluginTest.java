/*
 * Checks the small utility entry points against Robolectric's package manager and its record of
 * started activities: whether a package is installed, the store page opened for the game, and the
 * version name.
 */
package jp.co.evvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilityPluginTest {
    private final Activity game = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void tellsWhetherAnAppIsInstalled() {
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // Only installed packages are found; a name that was never installed gives false.
        shadowOf(game.getPackageManager()).installPackage(other);
        assertTrue(UtilityPlugin.IsInstallApplication(game, "com.example.other"));
        assertFalse(UtilityPlugin.IsInstallApplication(game, "com.example.absent"));
    }

    @Test
    public void opensTheStorePage() {
        UtilityPlugin.OpenStore(game);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=jp.co.evvatec.balancekan", intent.getDataString());
    }

    @Test
    public void readsTheGamesVersionName() {
        assertEquals("1.0", UtilityPlugin.GetApplicationVersionName(game));
    }
}
