/*
 * Tests each job end to end under Robolectric. setUp restores module statics and hooks, installs
 * the target home and lets two seconds pass. Each test writes settings with configure, loads the
 * module and starts the launcher through Harness, then drives launcher events: top-resumed and
 * focus changes, state-machine transitions, touch events and gesture end targets. It then checks
 * which activity the launcher started, or counts the module's log lines under the tag MagicHome.
 * Time moves only when the main looper idles, so delays and rate limits are asserted in virtual
 * milliseconds.
 */
package io.github.sylatra.magichome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.android.launcher3.statemanager.StateManager;
import com.android.quickstep.GestureState;
import com.android.quickstep.GestureState.GestureEndTarget;
import com.android.quickstep.views.TaskView;
import com.hihonor.android.launcher.Launcher;
import com.hihonor.android.launcher.quickstep.TouchInterationManager;

import io.github.sylatra.magichome.example.Harness;
import io.github.sylatra.magichome.feature.Constants;
import io.github.sylatra.magichome.feature.SettingsContract;
import io.github.sylatra.magichome.ui.RecentsTouchHandler;
import io.github.sylatra.magichome.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** One test a job of shared/JOBS.md, each started the way the program itself is joined. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    private Application app;
    /**
     * Set only by startLauncher; nextStarted, returnFromApp and states dereference it, so a test
     * must start the launcher before using them.
     */
    private ActivityController<Launcher> launcher;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        Harness.installTargetHome();
        app = RuntimeEnvironment.getApplication();
        idle(2000); // the phone has been up a while
    }

    /**
     * Runs every main-looper task due within ms of virtual time and moves SystemClock.uptimeMillis
     * forward with it, which is how the tests cross the module's delays and time windows.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * ShadowLog keeps every log line of the current test, so a count grows over a test and the
     * asserts compare totals since the test began.
     */
    static long count(String part) {
        return ShadowLog.getLogsForTag("MagicHome").stream().filter(l -> l.msg.contains(part)).count();
    }

    /**
     * commit writes synchronously, so the provider serves the new target and switches to the
     * module right away; the target is always the installed target home.
     */
    private void configure(boolean recentsExit, boolean debug) {
        app.getSharedPreferences(SettingsContract.PREFS, Context.MODE_PRIVATE).edit()
                .putString(SettingsContract.KEY_TARGET, Harness.TARGET_PKG)
                .putBoolean(SettingsContract.KEY_RECENTS_EXIT, recentsExit)
                .putBoolean(SettingsContract.KEY_DEBUG_LOG, debug).commit();
    }

    /**
     * The module is loaded for the launcher package before the activity is built, so its hooks are
     * in place before create, start and resume run.
     */
    private Launcher startLauncher() throws Exception {
        Harness.loadModule(Harness.LAUNCHER_PKG);
        launcher = Harness.startLauncher();
        return launcher.get();
    }

    /**
     * Each call takes one started intent off the shadow's queue, so a second call returns null
     * unless something else was started in between.
     */
    private ComponentName nextStarted() {
        Intent i = shadowOf(launcher.get()).getNextStartedActivity();
        return i == null ? null : i.getComponent();
    }

    /**
     * Mimics leaving for an app and coming back. The 300 ms away clears the 200 ms floor that
     * RulesTest shows (199 ms is "not away", 200 ms is not).
     */
    private void returnFromApp() {
        launcher.topActivityResumed(false);
        idle(300);
        launcher.topActivityResumed(true);
    }

    private StateManager states() {
        return launcher.get().getStateManager();
    }

    /**
     * Collects v itself and all descendants of the given type, parent first and then children in
     * order, so get(0) is the first such view in the tree.
     */
    static <T extends View> List<T> views(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    /** Touches at x, y now, then at x2, y2 after ms; through the activity or the gesture pipeline. */
    private void swipe(boolean pipeline, float x, float y, float x2, float y2, long ms) {
        // Both events share the down time t, and the up event's time comes after the idle, so the
        // swipe lasts ms; with pipeline true each event goes to a newly created
        // TouchInterationManager.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        if (pipeline) new TouchInterationManager().processGestureInputEvent(down);
        else launcher.get().dispatchTouchEvent(down);
        idle(ms);
        MotionEvent up = MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0);
        if (pipeline) new TouchInterationManager().processGestureInputEvent(up);
        else launcher.get().dispatchTouchEvent(up);
    }

    /**
     * The module is loaded for both launcher packages and for settings, yet each install line must
     * appear exactly once, so hooks are installed once per process and not once per package. The
     * "module loaded" line carries LAUNCHER_PKG because Harness reports that as the process name.
     */
    @Test
    public void j1_moduleLoadHooksTheLauncherOnce() throws Exception {
        Harness.loadModule(Harness.LAUNCHER_PKG, Constants.LAUNCHER_PKGS[1], "com.android.settings");
        assertEquals(1, count("module loaded, systemServer=false process=" + Harness.LAUNCHER_PKG));
        for (String installed : new String[]{"hooked Activity.onTopResumedActivityChanged",
                "hooked Activity.onResume", "hooked Activity.onWindowFocusChanged",
                "hooked Activity.dispatchTouchEvent", "state machine hooks installed: 1",
                "edge swipe hook installed", "gesture prewarm hook installed",
                "recents long-press hook installed on com.android.quickstep.views.TaskView"}) {
            assertEquals(installed, 1, count(installed));
        }
    }

    /**
     * No module is loaded here; the screen must be this app's launch activity, and the buttons are
     * found by their exact labels.
     */
    @Test
    public void j2_settingsScreenListsHomesAndSaves() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
        View root = screen.getWindow().getDecorView();
        SharedPreferences prefs = app.getSharedPreferences(SettingsContract.PREFS, Context.MODE_PRIVATE);
        EditText input = views(root, EditText.class, new ArrayList<>()).get(0);
        Button save = null;
        Button target = null;
        for (Button b : views(root, Button.class, new ArrayList<>())) {
            if (b.getText().toString().equals("保存并生效")) save = b;
            if (b.getText().toString().equals("Target Home\n" + Harness.TARGET_PKG)) target = b;
        }

        // A blank entry and an unknown package each show their own toast, and neither stores a
        // target or finishes the screen.
        input.setText(" ");
        save.performClick();
        assertEquals("请填写目标桌面包名", ShadowToast.getTextOfLatestToast());
        input.setText("com.example.none");
        save.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没找到该包名的桌面组件"));
        assertFalse(prefs.contains(SettingsContract.KEY_TARGET));
        assertFalse(screen.isFinishing());

        // The target's button is labelled with the app label, a newline and the package; clicking
        // it only fills the input, and the save button then stores it and finishes the screen.
        target.performClick();
        assertEquals(Harness.TARGET_PKG, input.getText().toString());
        save.performClick();
        assertEquals(Harness.TARGET_PKG, prefs.getString(SettingsContract.KEY_TARGET, null));
        assertTrue(screen.isFinishing());

        // Switches are taken by tree order: the first is recents-exit and the second is debug log.
        // Each default passed to getBoolean is the opposite of the expected value, which proves
        // that toggling wrote the preference without a save.
        List<Switch> switches = views(root, Switch.class, new ArrayList<>());
        switches.get(0).setChecked(false);
        switches.get(1).setChecked(true);
        assertFalse(prefs.getBoolean(SettingsContract.KEY_RECENTS_EXIT, true));
        assertTrue(prefs.getBoolean(SettingsContract.KEY_DEBUG_LOG, false));
    }

    /**
     * configure(false, true) must come back as "0" for recents exit and "1" for debug log; the
     * activity column holds the flattened component name, and the single row carries the target
     * package.
     */
    @Test
    public void j3_providerServesTheSettingsRow() {
        configure(false, true);
        try (Cursor c = app.getContentResolver().query(SettingsContract.TARGET_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals(Harness.TARGET_PKG, c.getString(c.getColumnIndex(SettingsContract.COL_PKG)));
            assertEquals(Harness.TARGET_HOME.flattenToString(), c.getString(c.getColumnIndex(SettingsContract.COL_ACT)));
            assertEquals("org.example.targethome.api", c.getString(c.getColumnIndex(SettingsContract.COL_WARM)));
            assertEquals("0", c.getString(c.getColumnIndex(SettingsContract.COL_RECENTS_EXIT)));
            assertEquals("1", c.getString(c.getColumnIndex(SettingsContract.COL_DEBUG_LOG)));
        }
    }

    /**
     * Three cases, each two seconds apart, so the 1200 ms "bounced just now" window from RulesTest
     * has passed before the next one.
     */
    @Test
    public void j4_homeGestureStartsTheTarget() throws Exception {
        configure(true, false);
        startLauncher();
        // There is no away time here: a pending home gesture outranks every guard and bounces
        // after 16 ms (RulesTest), which idle(100) covers.
        new GestureState().setEndTarget(GestureEndTarget.HOME);
        launcher.topActivityResumed(false).topActivityResumed(true);
        idle(100);
        assertEquals(Harness.TARGET_HOME, nextStarted());

        idle(2000);
        // The second case ends in NormalState through the state machine instead of a resume, and
        // idle(500) covers onHomeState's longest delay of 500 ms.
        new GestureState().setEndTarget(GestureEndTarget.HOME, true);
        states().goToState(new StateManager.NormalState(), true);
        idle(500);
        assertEquals(Harness.TARGET_HOME, nextStarted());

        idle(2000);
        GestureState gesture = new GestureState();
        // The later LAST_TASK end target replaces HOME on the same gesture, so the resume that
        // follows starts nothing.
        gesture.setEndTarget(GestureEndTarget.HOME);
        gesture.setEndTarget(GestureEndTarget.LAST_TASK);
        launcher.topActivityResumed(false).topActivityResumed(true);
        idle(500);
        assertNull(nextStarted());
    }

    /**
     * With focus lost, the return bounce, which has a 40 ms delay and 4 retries with the focus
     * retries added, keeps retrying until focus comes back. A second return within 1200 ms of that
     * bounce is skipped and logged, since debug is on.
     */
    @Test
    public void j5_returnFromAppStartsTheTargetAfterRetries() throws Exception {
        configure(true, true);
        startLauncher();
        launcher.windowFocusChanged(false);
        returnFromApp();
        idle(100);
        assertNull(nextStarted()); // not focused yet: retried
        launcher.windowFocusChanged(true);
        idle(200);
        assertEquals(Harness.TARGET_HOME, nextStarted());

        returnFromApp();
        idle(500);
        assertNull(nextStarted()); // bounced just now
        assertEquals(1, count("skip: bounced just now"));
    }

    /**
     * Losing top-resumed right after a return, or focus right after the next, leaves nothing
     * started after 500 ms. The multi-window check is then shown alone, logged exactly once.
     */
    @Test
    public void j5_returnFromAppSkipsAndCancels() throws Exception {
        configure(true, true);
        startLauncher();
        returnFromApp();
        launcher.topActivityResumed(false);
        idle(500);
        returnFromApp();
        launcher.windowFocusChanged(false);
        idle(500);
        assertNull(nextStarted());

        launcher.windowFocusChanged(true);
        shadowOf(launcher.get()).setInMultiWindowMode(true);
        returnFromApp();
        idle(500);
        assertNull(nextStarted());
        assertEquals(1, count("skip: multi-window"));
    }

    /**
     * The recents-exit switch also gates the return-from-app bounce; with it off, the skip reason
     * "switch off" is logged once.
     */
    @Test
    public void j5_switchOffSkipsTheReturn() throws Exception {
        configure(false, true);
        startLauncher();
        returnFromApp();
        idle(500);
        assertNull(nextStarted());
        assertEquals(1, count("skip: switch off"));
    }

    /**
     * Overview then Normal starts the target within 100 ms. A card tapped in between defers that
     * check, so nothing has started at 100 ms, but the target has by 600 ms.
     */
    @Test
    public void j6_recentsExitStartsTheTarget() throws Exception {
        configure(true, false);
        startLauncher();
        states().goToState(new StateManager.OverviewState(), true);
        states().goToState(new StateManager.NormalState(), true);
        idle(100);
        assertEquals(Harness.TARGET_HOME, nextStarted());

        idle(2000);
        states().goToState(new StateManager.OverviewState(), true);
        tap(new TaskView(launcher.get(), new TaskView.Task(new ComponentName("com.example.app", "com.example.app.Main"))));
        states().goToState(new StateManager.NormalState(), true);
        idle(100);
        assertNull(nextStarted()); // card tapped: a deferred check
        idle(500);
        assertEquals(Harness.TARGET_HOME, nextStarted());
    }

    @Test
    public void j6_recentsExitOffDoesNothing() throws Exception {
        configure(false, false);
        startLauncher();
        states().goToState(new StateManager.OverviewState(), true);
        states().goToState(new StateManager.NormalState(), true);
        idle(1000);
        assertNull(nextStarted());
    }

    /**
     * Starting at h-10 is in the bottom tenth (RulesTest: 2160 of 2400 is the edge), and a move of
     * 20 px sideways and 300 px up in 100 ms passes classifySwipeUp; idle(1300) clears the 1200 ms
     * window before the pipeline run.
     */
    @Test
    public void j7_edgeSwipeUpStartsTheTarget() throws Exception {
        configure(true, false);
        int h = startLauncher().getResources().getDisplayMetrics().heightPixels;
        swipe(false, 100, h - 10, 120, h - 310, 100);
        assertEquals(Harness.TARGET_HOME, nextStarted());
        idle(1300);
        swipe(true, 100, h - 10, 120, h - 310, 100);
        assertEquals(Harness.TARGET_HOME, nextStarted());
    }

    /**
     * Each swipe breaks one rule: 500 ms is over 400; 200 px sideways is over 180; 100 px up is
     * too short; a start at h-300 is above the bottom tenth for any height under 3000 px. The apps
     * view and BackgroundAppState then block an otherwise passing swipe.
     */
    @Test
    public void j7_otherSwipesDoNotStartTheTarget() throws Exception {
        configure(true, false);
        Launcher home = startLauncher();
        int h = home.getResources().getDisplayMetrics().heightPixels;
        swipe(false, 100, h - 10, 120, h - 310, 500);   // slow
        swipe(false, 100, h - 10, 300, h - 310, 100);   // diagonal
        swipe(false, 100, h - 10, 100, h - 110, 100);   // short
        swipe(false, 100, h - 300, 100, h - 600, 100);  // off the edge
        home.setAppsViewVisible(true);
        swipe(false, 100, h - 10, 120, h - 310, 100);
        home.setAppsViewVisible(false);
        states().goToState(new StateManager.BackgroundAppState(), true);
        swipe(true, 100, h - 10, 120, h - 310, 100);
        assertNull(nextStarted());
    }

    /**
     * By 6.1 s after start, the boot warm-up is logged once. Overview right after logs no warm-up.
     * A gesture input consumer created 1.6 s later logs one.
     */
    @Test
    public void j8_warmsTheTargetRateLimited() throws Exception {
        configure(false, true);
        startLauncher();
        idle(6100);
        assertEquals(1, count("warm(boot) -> " + Harness.TARGET_PKG + " process requested"));
        states().goToState(new StateManager.OverviewState(), true);
        assertEquals(0, count("warm(overview)"));
        idle(1600);
        new TouchInterationManager().createOtherActivityInputConsumer(GestureEndTarget.HOME, null);
        idle(10);
        assertEquals(1, count("warm(gesture) -> " + Harness.TARGET_PKG + " process requested"));
    }

    /**
     * With 8 GiB total and 2 GiB free, the used share is (8-2)/8 = 75%; raising free memory to 4
     * GiB gives 50% after a one-second refresh. Leaving overview hides the line, and after
     * recreate the new window must hold exactly one visible memory line.
     */
    @Test
    public void j9_overviewShowsMemory() throws Exception {
        Launcher home = startLauncher();
        ActivityManager am = (ActivityManager) home.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 8L << 30 is 8 × 2^30 bytes, shown as 8.0 GB.
        info.totalMem = 8L << 30;
        info.availMem = 2L << 30;
        shadowOf(am).setMemoryInfo(info);
        states().goToState(new StateManager.OverviewState(), true);
        idle(10);
        TextView line = null;
        for (TextView v : views(home.getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (v.getText().toString().startsWith("运存")) line = v;
        }
        assertNotNull(line);
        assertEquals("运存 8.0 GB · 空闲 2.0 GB · 已用 75%", line.getText().toString());
        assertEquals(View.VISIBLE, line.getVisibility());
        info.availMem = 4L << 30;
        shadowOf(am).setMemoryInfo(info);
        idle(1000);
        assertEquals("运存 8.0 GB · 空闲 4.0 GB · 已用 50%", line.getText().toString());
        states().goToState(new StateManager.NormalState(), true);
        idle(10);
        assertEquals(View.GONE, line.getVisibility());
        launcher.recreate(); // a rotation: a new activity and window, the old view still in the old decor
        states().goToState(new StateManager.OverviewState(), true);
        idle(10);
        assertEquals(1, views(launcher.get().getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .filter(v -> v.getText().toString().startsWith("运存") && v.getVisibility() == View.VISIBLE).count());
    }

    /**
     * DOWN and UP at (50, 50) 100 ms apart, within the 250 ms that isTap allows in RulesTest; the
     * UP's return value is handed back.
     */
    private static boolean tap(View card) {
        long t = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        idle(100);
        return card.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /**
     * A 100 ms tap records a card-tap age and starts nothing. Holding DOWN for 470 ms opens the
     * app-details screen for the card's package; DOWN returns false, and the later UP returns
     * true.
     */
    @Test
    public void j10_longPressOnACardOpensAppInfo() throws Exception {
        startLauncher();
        TaskView card = new TaskView(launcher.get(),
                new TaskView.Task(new ComponentName("com.example.app", "com.example.app.Main")));
        tap(card);
        assertTrue(RecentsTouchHandler.cardTapAge(SystemClock.uptimeMillis()) >= 0);
        assertNull(nextStarted());

        long t = SystemClock.uptimeMillis();
        assertFalse(card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0)));
        idle(470);
        Intent info = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals(Uri.parse("package:com.example.app"), info.getData());
        assertTrue(card.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0)));
    }

    /**
     * Focus lost during the return drops the bounce, and nothing starts in 1.2 s; after focus
     * comes back, ACTION_USER_PRESENT retries the dropped bounce within 200 ms.
     */
    @Test
    public void j11_unlockRetriesADroppedBounce() throws Exception {
        configure(true, false);
        startLauncher();
        launcher.windowFocusChanged(false); // the keyguard has the focus
        returnFromApp();
        idle(1200);
        assertNull(nextStarted());
        launcher.windowFocusChanged(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(200);
        assertEquals(Harness.TARGET_HOME, nextStarted());
    }

    /**
     * After debug is turned off, the 5.1 s idle lets the module read settings again before the
     * next transition, so the state line count stays at one.
     */
    @Test
    public void j12_debugLogFollowsTheSwitch() throws Exception {
        configure(false, true);
        startLauncher();
        states().goToState(new StateManager.OverviewState(), true); // warm-up reads the settings
        states().goToState(new StateManager.NormalState(), true);
        assertEquals(1, count("state -> NormalState (prev=OverviewState)"));
        configure(false, false);
        idle(5100);
        states().goToState(new StateManager.OverviewState(), true);
        states().goToState(new StateManager.NormalState(), true);
        assertEquals(1, count("state -> NormalState (prev=OverviewState)"));
    }
}
