/*
 * Watches touches on a recents task view to catch a held press, which opens the task app's system
 * info page, and a plain tap on the card, whose time cardTapAge reports. handleTouch routes each
 * masked action: down records position and time and arms a 460 ms runnable on the main looper, a
 * move past touch slop cancels it, and up or cancel decides whether the touch was a tap and then
 * resets every per-touch field. That state is static and shared, so only one touch is tracked at a
 * time. packageOf finds the task's package by reflection over getters and fields.
 */
package io.github.sylatra.magichome.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import io.github.sylatra.magichome.feature.GestureRules;
import io.github.sylatra.magichome.feature.Logs;

import java.lang.reflect.Field;

/**
 * 在最近任务视图上监听两种交互：
 *
 * 1. 长按卡片（约 460ms） -> 打开该 app 的系统设置应用信息页。
 *
 * 2. 单击卡片（触摸松手那一瞬记录）-> 写 sLastCardTapAt，可通过 cardTapAge 查询距上次单击的时长。
 */
public final class RecentsTouchHandler {

    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private static Runnable sPending;
    private static View sDownView;
    private static float sDownX;
    private static float sDownY;
    private static boolean sFired;
    /**
     * Touch slop in pixels, -1 until the first armed down reads it from ViewConfiguration.
     */
    private static int sSlop = -1;
    /**
     * Task object of the current touch; the long-press runnable reads it when it fires, and onUp
     * nulls it.
     */
    private static Object sDownTask;

    /** uptimeMillis of the finger-down that started the current touch; 0 if none in flight. */
    private static long sDownAt = 0L;
    /** True if the finger moved beyond touch slop during the current touch. */
    private static boolean sMoved = false;
    /** True if the current touch landed on the card header "button_group". */
    private static boolean sOnHeader = false;

    /** uptimeMillis of the most recent card tap (lift). 0 if none. */
    private static volatile long sLastCardTapAt = 0L;

    private RecentsTouchHandler() {}

    /** Milliseconds between the most recent card tap and `now`, or -1 if no tap was recorded. */
    public static long cardTapAge(long now) {
        // Reads the volatile field once so the check and the subtraction see the same value: a tap
        // at 10000 with now 10350 gives 350.
        long last = sLastCardTapAt;
        if (last <= 0) return -1L;
        return now - last;
    }

    /**
     * Returns true only after the long press has fired, so the caller can consume the rest of that
     * gesture; down always returns false, and other actions return false without touching state.
     */
    public static boolean handleTouch(final View taskView, MotionEvent ev, Object task) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(taskView, ev, task);
            case MotionEvent.ACTION_MOVE:
                return onMove(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onUp(ev);
            default:
                return false;
        }
    }

    private static boolean onDown(final View taskView, MotionEvent ev, final Object task) {
        // Drops a long press still armed from an earlier touch that never reached up or cancel.
        cancelPending();

        // Record basics for tap detection. If finger lands on a card header button,
        // we don't treat it as a "tap the card".
        sDownAt = android.os.SystemClock.uptimeMillis();
        sMoved = false;
        sOnHeader = isOnHeaderButton(taskView, ev.getX(), ev.getY());
        // A header touch leaves sPending null, so onMove ignores it and onUp never counts it as a
        // card tap.
        if (sOnHeader) {
            return false;  // pass through, don't even arm long-press
        }

        if (sSlop < 0) {
            sSlop = ViewConfiguration.get(taskView.getContext()).getScaledTouchSlop();
            // Falls back to 24 px if the configuration reports zero or less; the value is cached,
            // so the first context's slop is used for every later touch.
            if (sSlop <= 0) sSlop = 24;
        }
        sDownView = taskView;
        sDownTask = task;
        sDownX = ev.getX();
        sDownY = ev.getY();
        sFired = false;

        final long downAt = android.os.SystemClock.uptimeMillis();
        sPending = new Runnable() {
            @Override public void run() {
                // Skips if already fired or if a newer touch on another view has replaced
                // sDownView.
                if (sFired || sDownView != taskView) return;
                sFired = true;
                try { taskView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING); } catch (Throwable t) {}

                String pkg = packageOf(sDownTask);
                long delta = android.os.SystemClock.uptimeMillis() - downAt;
                Logs.i("[appinfo] long press (" + delta + "ms) task=" + sDownTask + " pkg=" + pkg);
                // Nothing is opened when no package is found, though the haptic feedback has
                // already played.
                if (pkg != null && !pkg.isEmpty()) openAppInfo(taskView.getContext(), pkg);
            }
        };
        // Fires 460 ms after the down unless a move past slop, an up or a cancel removes it first.
        sHandler.postDelayed(sPending, GestureRules.LONG_PRESS_MS);
        return false;
    }

    private static boolean onMove(MotionEvent ev) {
        // With nothing armed (header touch or already cancelled) movement is ignored; once fired,
        // true is returned so the gesture stays consumed.
        if (sPending == null || sFired) return sFired;
        float dx = ev.getX() - sDownX;
        float dy = ev.getY() - sDownY;
        // Compares squared distances to avoid a square root: with slop 24, a move of 15 and 20
        // gives 625 > 576 and cancels the long press.
        if (dx * dx + dy * dy > (float) sSlop * sSlop) {
            sMoved = true;
            cancelPending();
        }
        return sFired;
    }

    private static boolean onUp(MotionEvent ev) {
        // Captured before the reset below so the caller still learns that the press fired.
        boolean fired = sFired;
        long now = android.os.SystemClock.uptimeMillis();
        // CANCEL never counts as a tap; GestureRules.isTap is given the movement flag and the down
        // and up times to judge the rest.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP
                && !sOnHeader
                && GestureRules.isTap(sMoved, sDownAt, now)) {
            sLastCardTapAt = now;
            Logs.d("[tap] card tapped (" + (now - sDownAt) + "ms) at "
                    + (int) ev.getX() + "," + (int) ev.getY());
        } else if (sOnHeader && ev.getActionMasked() == MotionEvent.ACTION_UP) {
            Logs.d("[tap] header button, not a card tap");
        }
        // Every per-touch field is reset on both up and cancel so the next down starts clean; only
        // sLastCardTapAt outlives the touch.
        sDownAt = 0L;
        sMoved = false;
        sOnHeader = false;
        cancelPending();
        sDownView = null;
        sDownTask = null;
        sFired = false;
        return fired;
    }

    private static void cancelPending() {
        if (sPending != null) {
            sHandler.removeCallbacks(sPending);
            sPending = null;
        }
    }

    /**
     * Check if (x, y) in TaskView coords falls on the header "button_group".
     * Returns false if the id isn't found or the group isn't visible.
     */
    private static boolean isOnHeaderButton(View taskView, float x, float y) {
        try {
            android.content.res.Resources res = taskView.getResources();
            // The id is looked up by name in the task view's own package at run time; 0 means no
            // such id exists there.
            int id = res.getIdentifier("button_group", "id", taskView.getContext().getPackageName());
            if (id == 0) return false;
            View bg = taskView.findViewById(id);
            if (bg == null || bg.getVisibility() != View.VISIBLE) return false;
            int[] loc = new int[2];
            int[] taskViewLoc = new int[2];
            bg.getLocationInWindow(loc);
            taskView.getLocationInWindow(taskViewLoc);
            // Subtracting window positions gives the group's offset inside the task view, the
            // space x and y are in: group at 100,400 and task view at 40,300 give 60,100, and
            // edges count as inside.
            float bx = loc[0] - taskViewLoc[0];
            float by = loc[1] - taskViewLoc[1];
            return x >= bx && x <= bx + bg.getWidth()
                && y >= by && y <= by + bg.getHeight();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Tries four probes in order and returns the first package found: public getters returning a
     * ComponentName, fields holding one, public getters returning an Intent, then fields holding
     * an Intent, using that intent's explicit component. Null if task is null or every probe
     * fails.
     */
    static String packageOf(Object task) {
        if (task == null) return null;
        // 尝试 getter
        for (String m : new String[]{"getTopComponent", "getComponent", "getBaseComponent"}) {
            ComponentName cn = invokeComponent(task, m);
            if (cn != null) return cn.getPackageName();
        }
        // 字段
        for (String f : new String[]{"component", "mComponent", "baseComponent", "topComponent"}) {
            Object v = fieldValue(task, f);
            if (v instanceof ComponentName) return ((ComponentName) v).getPackageName();
        }
        // TaskInfo.baseIntent / Task.intent
        for (String g : new String[]{"getBaseIntent", "getIntent"}) {
            try {
                // getMethod finds only public methods, inherited ones included, while fieldValue
                // also reaches private fields.
                java.lang.reflect.Method m = task.getClass().getMethod(g);
                Object r = m.invoke(task);
                if (r instanceof Intent) {
                    ComponentName cn = ((Intent) r).getComponent();
                    if (cn != null) return cn.getPackageName();
                }
            } catch (Throwable t) {}
        }
        for (String f : new String[]{"baseIntent", "intent", "mIntent"}) {
            Object v = fieldValue(task, f);
            if (v instanceof Intent) {
                ComponentName cn = ((Intent) v).getComponent();
                if (cn != null) return cn.getPackageName();
            }
        }
        return null;
    }

    private static ComponentName invokeComponent(Object task, String name) {
        try {
            java.lang.reflect.Method m = task.getClass().getMethod(name);
            Object v = m.invoke(task);
            return (v instanceof ComponentName) ? (ComponentName) v : null;
        } catch (Throwable t) { return null; }
    }

    private static Object fieldValue(Object task, String name) {
        Class<?> c = task == null ? null : task.getClass();
        // Walks up the class chain because getDeclaredField sees only a class's own fields; any
        // error other than a missing field ends the search with null.
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(task);
            } catch (NoSuchFieldException ex) {
                c = c.getSuperclass();
            } catch (Throwable t) { return null; }
        }
        return null;
    }

    private static void openAppInfo(Context ctx, String pkg) {
        // 主路径：系统 Settings 的应用详情页
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + pkg));
            // The new-task flag lets the start work when ctx is not an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            Logs.i("[appinfo] open app info page for " + pkg);
            return;
        } catch (Throwable t) {
            Logs.w("[appinfo] APPLICATION_DETAILS_SETTINGS failed: " + t);
        }
        // 备用：权限管理页
        try {
            // Reached only when the details page could not be started; a failure here is logged
            // and nothing else is tried.
            Intent i = new Intent("android.intent.action.MANAGE_APP_PERMISSIONS");
            i.putExtra("android.intent.extra.PACKAGE_NAME", pkg);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            Logs.i("[appinfo] open permissions page for " + pkg);
        } catch (Throwable t) {
            Logs.w("[appinfo] MANAGE_APP_PERMISSIONS failed: " + t);
        }
    }
}
