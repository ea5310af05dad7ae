/*
 * The start: plays Unity and the device, under Robolectric. It starts an Activity as the game's,
 * makes the billing stand-in the device's billing service and points twitter4j at the Twitter
 * stand-in, then reads calls, one a line ("AdManager.InitAd true 960 640"; "quoted text" is one
 * word; a byte[] is given as a file's path), from the file named by -Dcalls, and calls that public
 * static method of jp.co.evvatec as Unity's scripts do, with the Activity where the method takes
 * one. After each call it lets the UI thread run and prints what came back: the return value, the
 * log (what Unity was sent is logged under "UnityPlayer"), toasts, the intents the plug-in started
 * and what the screen shows. Like the device it starts the intents that resolve to an activity of
 * this app, and like a browser it fetches a web page that is opened and follows its redirect.
 * Lines that play the device and its user: "install <package>", "uninstall <package>",
 * "locale <tag>", and "tap <n>" on the n-th icon shown.
 */
package jp.co.evvatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingService;
import com.twitter.api.TwitterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Activity> started = new ArrayList<>();
    private final List<View> icons = new ArrayList<>();
    private Activity game;
    private int logsShown;
    private int toastsShown;
    private String screenShown = "";

    @Test
    public void run() throws Exception {
        TwitterServer.start();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService());
        game = Robolectric.buildActivity(Activity.class).setup().get();
        logsShown = ShadowLog.getLogs().size();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            List<String> words = new ArrayList<>();
            Matcher word = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (word.find()) {
                words.add(word.group(1) != null ? word.group(1) : word.group(2));
            }
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            if (device(words)) {
                continue;
            }
            try {
                Object result = call(words);
                if (result != null) {
                    System.out.println("  returned: " + result);
                }
            } catch (InvocationTargetException e) {
                System.out.println("  threw: " + e.getCause());
            }
            settle();
        }
    }

    // Lines that play the device or its user rather than Unity.
    private boolean device(List<String> words) throws Exception {
        switch (words.get(0)) {
            case "install":
                PackageInfo info = new PackageInfo();
                info.packageName = words.get(1);
                shadowOf(app.getPackageManager()).installPackage(info);
                return true;
            case "uninstall": // the store app takes its billing service with it
                shadowOf(app.getPackageManager()).removePackage(words.get(1));
                if (words.get(1).equals("com.android.vending")) {
                    shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
                }
                return true;
            case "locale":
                Locale.setDefault(Locale.forLanguageTag(words.get(1)));
                return true;
            case "tap":
                icons.get(Integer.parseInt(words.get(1))).performClick();
                settle();
                return true;
            default:
                return false;
        }
    }

    private Object call(List<String> words) throws Exception {
        String name = words.get(0);
        Class<?> type = Class.forName("jp.co.evvatec." + name.substring(0, name.lastIndexOf('.')));
        for (Method method : type.getMethods()) {
            Class<?>[] params = method.getParameterTypes();
            int first = params.length > 0 && params[0] == Activity.class ? 1 : 0;
            if (!name.endsWith("." + method.getName()) || params.length - first != words.size() - 1) {
                continue;
            }
            Object[] args = new Object[params.length];
            if (first == 1) {
                args[0] = game;
            }
            for (int i = first; i < params.length; i++) {
                String word = words.get(i - first + 1);
                args[i] = params[i] == boolean.class ? Boolean.valueOf(word)
                        : params[i] == int.class ? Integer.valueOf(word)
                        : params[i] == float.class ? Float.valueOf(word)
                        : params[i] == byte[].class ? Files.readAllBytes(Paths.get(word)) : word;
            }
            return method.invoke(null, args);
        }
        throw new NoSuchMethodException(name);
    }

    // Runs the UI thread for about a second, as work on other threads (billing, the network)
    // answers there, and shows what came back.
    private void settle() throws Exception {
        for (int round = 0; round < 40; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
                open(intent);
            }
            Thread.sleep(25);
        }
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsShown < logs.size(); logsShown++) {
            if (!logs.get(logsShown).tag.equals("LifecycleMonitor")) System.out.println("  log " + logs.get(logsShown).tag + ": " + logs.get(logsShown).msg);
        }
        if (ShadowToast.shownToastCount() > toastsShown) {
            toastsShown = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (Activity activity : new ArrayList<>(started)) {
            if (activity.isFinishing()) {
                System.out.println("  closed: " + activity.getClass().getSimpleName());
                started.remove(activity);
            }
        }
        icons.clear();
        String screen = screen(game.getWindow().getDecorView()).trim();
        if (!screen.equals(screenShown)) {
            System.out.println("  screen: " + screen);
            screenShown = screen;
        }
    }

    private void open(Intent intent) throws Exception {
        System.out.println("  intent: " + intent.toUri(0));
        Uri uri = intent.getData();
        if (uri != null && uri.getScheme().startsWith("http")) {
            HttpURLConnection page = (HttpURLConnection) new URL(uri.toString()).openConnection();
            page.setInstanceFollowRedirects(false);
            String location = page.getHeaderField("Location");
            System.out.println("  browser: " + page.getResponseCode() + (location != null ? ", redirected to " + location : ""));
            if (location != null) {
                open(new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
            }
            return;
        }
        ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
        if (target != null && target.activityInfo.packageName.equals(app.getPackageName())) {
            Class<? extends Activity> type = Class.forName(target.activityInfo.name).asSubclass(Activity.class);
            started.add(Robolectric.buildActivity(type, intent).setup().get());
            System.out.println("  started: " + type.getSimpleName());
        }
    }

    private String screen(View view) {
        String shown = view.getVisibility() == View.VISIBLE ? ":shown " : ":hidden ";
        if (view.getContentDescription() != null) {
            icons.add(view);
        }
        String out = view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) + shown
                : view.getContentDescription() != null ? "icon(" + view.getContentDescription() + shown.trim() + ") " : "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out += screen(((ViewGroup) view).getChildAt(i));
            }
        }
        return out;
    }
}
