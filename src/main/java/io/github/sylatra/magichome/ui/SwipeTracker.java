/*
 * Detects an upward swipe that starts at the bottom edge of the launcher and, after a chain of
 * checks, calls LauncherBridge.bounceToTarget. Touches arrive either from a launcher activity
 * through onActivityTouch, or through onGesturePipeline, which looks up the current launcher
 * activity itself. Both paths share the same fields. ACTION_DOWN inside the edge calls start,
 * which records position, time and whether the launcher sat on its home workspace. ACTION_UP while
 * tracking calls evaluate. A cancel, or a down outside the edge, clears tracking so the next up is
 * ignored.
 */
package io.github.sylatra.magichome.ui;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import io.github.sylatra.magichome.feature.Logs;
import io.github.sylatra.magichome.feature.TargetLauncher;

/** State machine swipe-up dari tepi bawah → [LauncherBridge.bounceToTarget]. */
public final class SwipeTracker {

    /**
     * Set by start; evaluate prefers it over the activity passed at touch-up.
     */
    private Activity startAct;
    private boolean tracking = false;
    private float downX = 0.0F, downY = 0.0F;
    private long downAt = 0L;
    private boolean startedOnHome = false; // latch: jangan bounce kalau gesture dimulai dari app
    private volatile long lastJumpAt = 0L; // last jump time, for debounce

    /** Touch events delivered to a launcher activity. */
    public void onActivityTouch(Activity act, MotionEvent ev) {
        int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            // Any touch-down, even one far from the edge, cancels a scheduled bounce first.
            if (LauncherBridge.hasPendingBounce()) {
                Logs.i("user touched, cancel pending bounce");
                LauncherBridge.cancelPendingBounce("user touch");
            }
            tracking = false;
            if (act != null && LauncherBridge.isHomeActivity(act) && inBottomEdge(act, ev.getY())) {
                start(act, ev.getX(), ev.getY());
            }
        } else if (a == MotionEvent.ACTION_UP) {
            if (tracking) {
                tracking = false;
                evaluate(act, ev.getX(), ev.getY(), "activity");
            }
        } else if (a == MotionEvent.ACTION_CANCEL) {
            tracking = false;
        }
    }

    /** Touch events from the gesture pipeline; uses the current launcher activity. */
    public void onGesturePipeline(MotionEvent ev) {
        int a = ev.getActionMasked();
        if (a == MotionEvent.ACTION_DOWN) {
            tracking = false;
            Activity act = LauncherBridge.currentActivity();
            // Without a live launcher activity the down is dropped and tracking stays false, so
            // the matching up does nothing.
            if (act == null || act.isFinishing() || act.isDestroyed()) return;
            if (!inBottomEdge(act, ev.getY())) return;
            start(act, ev.getX(), ev.getY());
            Logs.d("edge gesture start y=" + (int) ev.getY() + " home=" + startedOnHome);
        } else if (a == MotionEvent.ACTION_UP) {
            if (tracking) {
                tracking = false;
                Activity cur = LauncherBridge.currentActivity();
                evaluate(cur, ev.getX(), ev.getY(), "gesture");
            }
        } else if (a == MotionEvent.ACTION_CANCEL) {
            tracking = false;
        }
    }

    private void start(Activity act, float x, float y) {
        tracking = true;
        startAct = act;
        downX = x;
        downY = y;
        downAt = SystemClock.uptimeMillis();
        startedOnHome = LauncherBridge.isSittingOnHomeWorkspace(act);
        // Warming starts at touch-down, before the swipe is classified, so it also runs for swipes
        // that are later rejected.
        LauncherBridge.warmTargetSilently("home-swipe");
    }

    private void evaluate(Activity act, float ex, float ey, String src) {
        // prefer the activity where the swipe started, else the given one
        if (startAct != null) act = startAct;
        if (act == null) return;
        if (act.isFinishing() || act.isDestroyed()) return;

        // Screen y grows downward, so an upward swipe gives a negative ddy: a down at 2300 and an
        // up at 1700 give ddy = -600. The thresholds live in GestureRules.classifySwipeUp.
        float ddy = ey - downY;
        float ddx = ex - downX;
        long dt = SystemClock.uptimeMillis() - downAt;

        io.github.sylatra.magichome.feature.GestureRules.SwipeResult r =
                io.github.sylatra.magichome.feature.GestureRules.classifySwipeUp(ddx, ddy, dt);
        if (r == io.github.sylatra.magichome.feature.GestureRules.SwipeResult.TOO_SLOW) {
            Logs.d("home swipe ignored: slow (" + dt + "ms, dy=" + (int) ddy + ", src=" + src + ")");
            return;
        }
        if (r == io.github.sylatra.magichome.feature.GestureRules.SwipeResult.DIAGONAL) {
            Logs.d("home swipe ignored: diagonal (dx=" + (int) ddx + ", src=" + src + ")");
            return;
        }
        // Any result other than PASS, TOO_SLOW or DIAGONAL is dropped without a log line.
        if (r != io.github.sylatra.magichome.feature.GestureRules.SwipeResult.PASS) return;

        // Latch: swipe harus dimulai dari sitting di workspace Home (bukan dari app lalu drag kembali).
        if (!startedOnHome) return;

        // Skip if the launcher is in overview now or was recently.
        if (LauncherBridge.isOverviewNow(act) || LauncherBridge.wasOverviewRecently()) {
            Logs.i("home swipe ignored: already in overview (dy=" + (int) ddy + ", dt=" + dt + "ms, src=" + src + ")");
            return;
        }
        // Swipes on an unfocused window or with the apps view open are dropped silently.
        if (!act.hasWindowFocus()) return;
        if (LauncherBridge.isAppsViewOpen(act)) return;
        long now = SystemClock.uptimeMillis();
        if (now - lastJumpAt < io.github.sylatra.magichome.feature.GestureRules.SWIPE_COOLDOWN_MS) return; // debounce double swipe up
        // The stamp is set only after every check passes, so rejected swipes do not restart the
        // window; a jump at 10000 ms blocks further jumps until 11200 ms.
        lastJumpAt = now;
        Logs.i("home swipe-up -> " + TargetLauncher.pkg() + " (src=" + src + ", dy=" + (int) ddy + ", dx=" + (int) ddx + ", dt=" + dt + "ms)");
        LauncherBridge.bounceToTarget(act);
    }

    private static boolean inBottomEdge(Activity act, float y) {
        try {
            // If reading the display height throws, false is returned and no gesture starts.
            int height = act.getResources().getDisplayMetrics().heightPixels;
            return io.github.sylatra.magichome.feature.GestureRules.isBottomEdge(y, height);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
