/*
 * The start: does the framework's and the stock launcher's part, and nothing of the module's own.
 * Run with: mvn -q -Pexample test
 */
package io.github.sylatra.magichome.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.quickstep.GestureState;
import com.hihonor.android.launcher.Launcher;

import io.github.sylatra.magichome.feature.SettingsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The example runs as a Robolectric test, so the Android classes and the package manager used
 * below are Robolectric's, within one JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // Order matters here: reset puts back the hooks and module statics first, the target home
        // is installed next, and only then are the module loaded and the screens built.
        Harness.reset();
        Harness.installTargetHome();
        System.out.println("== framework loads the module");
        // onPackageLoaded runs once for each listed package, and each call gets the Launcher class
        // loader, so the settings package sees the same launcher classes.
        Harness.loadModule(Harness.LAUNCHER_PKG, "com.android.settings");

        System.out.println("== settings screen: pick the target home and save");
        // The settings screen is found as this app's own launch activity and built by reflection
        // from that intent's class name, so the example never names the screen's class.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(
                launch.getComponent().getClassName());
        Activity settings = Robolectric.buildActivity(screen, launch).setup().get();
        // findButton matches on a part of the label; a label found nowhere gives null and the
        // click throws.
        findButton(settings.getWindow().getDecorView(), Harness.TARGET_PKG).performClick();
        findButton(settings.getWindow().getDecorView(), "保存").performClick();
        // The saved choice is read back through the provider at TARGET_URI rather than from the
        // screen, and moveToFirst puts the cursor on the single row.
        try (Cursor c = settings.getContentResolver().query(SettingsContract.TARGET_URI, null, null, null, null)) {
            c.moveToFirst();
            System.out.println("saved target: " + c.getString(c.getColumnIndex(SettingsContract.COL_PKG))
                    + " -> " + c.getString(c.getColumnIndex(SettingsContract.COL_ACT)));
        }

        System.out.println("== launcher: home gesture");
        ActivityController<Launcher> launcher = Harness.startLauncher();
        // The HOME end target set on a new GestureState is what the module's hooks observe, and
        // the example keeps no reference to it; the top-resumed drop and regain that follows
        // triggers the start.
        new GestureState().setEndTarget(GestureState.GestureEndTarget.HOME);
        launcher.topActivityResumed(false).topActivityResumed(true);
        // Delayed starts run only while the main looper idles, and one second covers a pending
        // home gesture's short delay (RulesTest expects 16 ms).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // getNextStartedActivity gives null when nothing was started, hence the printed "nothing".
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        System.out.println("started: " + (started == null ? "nothing" : started.getComponent().flattenToString()));
    }

    /**
     * Walks the tree depth-first, parent before children, and returns the first Button whose text
     * contains the given text, or null.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().contains(text)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = findButton(((ViewGroup) v).getChildAt(i), text);
                if (b != null) return b;
            }
        }
        return null;
    }
}
