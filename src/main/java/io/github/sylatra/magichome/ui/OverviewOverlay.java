/*
 * Shows one line of memory statistics at the bottom of the current activity's window and refreshes
 * it once a second while shown. show hops to the main looper, where ensureView reuses the attached
 * TextView or builds and attaches a new one to the decor view. bind then fills it from MemoryStats
 * and the REFRESH runnable starts repeating. hide clears the shared sVisible flag, which REFRESH
 * checks before every update, and posts the view to GONE.
 */
package io.github.sylatra.magichome.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.github.sylatra.magichome.feature.Logs;
import io.github.sylatra.magichome.feature.MemoryStats;

import java.lang.ref.WeakReference;

/**
 * 在最近任务界面上叠加一行内存统计文字。
 *
 * 实现要点：
 * - show / hide 控制显示与隐藏
 * - 用 decorView.addView 把文字 view 加到当前 Activity 的根视图上
 * - 显示期间每秒用 MemoryStats 刷新一次文字
 */
public final class OverviewOverlay {

    private static final long REFRESH_MS = 1000L;

    private static WeakReference<Activity> sActivity = new WeakReference<>(null);
    /**
     * Held weakly so the overlay does not keep a destroyed window's views alive; bind and hide do
     * nothing once it has been collected, and the next show builds a new view.
     */
    private static WeakReference<TextView> sView = new WeakReference<>(null);
    /**
     * Written by show and hide; REFRESH stops rescheduling itself as soon as it reads false.
     */
    private static boolean sVisible;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private OverviewOverlay() {}

    public static void show(final Activity act) {
        if (act == null) return;
        sActivity = new WeakReference<>(act);
        // Set before the post, so a hide that comes before the posted show has run cancels it.
        sVisible = true;
        // 必须在主线程
        sHandler.post(new Runnable() {
            @Override public void run() {
                if (!sVisible) return;
                try {
                    TextView v = ensureView(act);
                    if (v == null) return;
                    v.setVisibility(View.VISIBLE);
                    bind();
                    // Removing first keeps a single refresh chain when show is called repeatedly;
                    // otherwise each call would start another once-a-second loop.
                    sHandler.removeCallbacks(REFRESH);
                    sHandler.postDelayed(REFRESH, REFRESH_MS);
                } catch (Throwable t) {
                    Logs.w("stats show failed: " + t);
                }
            }
        });
    }

    public static void hide() {
        if (!sVisible) return;
        sVisible = false;
        sHandler.removeCallbacks(REFRESH);
        sHandler.post(new Runnable() {
            @Override public void run() {
                try {
                    TextView v = sView.get();
                    if (v != null) v.setVisibility(View.GONE);
                } catch (Throwable t) {}
            }
        });
    }

    private static final Runnable REFRESH = new Runnable() {
        @Override public void run() {
            if (!sVisible) return;
            try { bind(); } catch (Throwable t) { Logs.w("stats refresh failed: " + t); }
            // Reschedules even after a failed bind, so one bad read does not end the refresh loop.
            sHandler.postDelayed(this, REFRESH_MS);
        }
    };

    private static TextView ensureView(Activity act) {
        TextView v = sView.get();
        // A view whose parent is null has been detached, and one built for another activity still
        // sits in that activity's old window (for example after a rotation), so in both cases a new
        // one is built rather than reused.
        if (v != null && v.getParent() != null && v.getContext() == act) return v;
        // 找到根容器：Activity 的 decorView
        ViewGroup root = null;
        try {
            View decor = act.getWindow().getDecorView();
            if (decor instanceof ViewGroup) root = (ViewGroup) decor;
        } catch (Throwable t) {
            Logs.w("decor view unavailable: " + t);
        }
        if (root == null) return null;

        TextView tv = new TextView(act);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tv.setSingleLine(true);
        tv.setClickable(false);
        tv.setFocusable(false);
        // 阴影防止在浅色背景看不清
        tv.setShadowLayer(dp(act, 4), 0, dp(act, 1.5f), 0x99000000);
        tv.setText(MemoryStats.text(act));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // 底部居中显示
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // 56 dp converted to pixels minus 84 px, clamped at zero: at density 3 this is 168 - 84 =
        // 84 px, while at density 1 it would be 56 - 84 = -28 and becomes 0.
        lp.bottomMargin = Math.max(0, dp(act, 56) - 84);
        try {
            root.addView(tv, lp);
        } catch (Throwable t) {
            // fallback to plain add
            Logs.w("add stats view failed: " + t);
            // If even the plain add fails, null is returned, sView keeps its old value and show
            // returns without showing a view.
            try { root.addView(tv); } catch (Throwable t2) { return null; }
        }
        sView = new WeakReference<>(tv);
        Logs.i("overview stats view attached");
        return tv;
    }

    private static void bind() {
        TextView v = sView.get();
        if (v == null) return;
        v.setText(MemoryStats.text(v.getContext()));
    }

    private static int dp(Context c, float dpVal) {
        if (c == null) {
            if (sView.get() != null) c = sView.get().getContext();
        }
        // With no context and no live view to borrow one from, density is taken as 3.
        if (c == null) return (int) (dpVal * 3);
        // Adding 0.5 before truncating rounds to nearest: 1.5 dp at density 2.75 gives 4.125 +
        // 0.5, so 4 px.
        return (int) (dpVal * c.getResources().getDisplayMetrics().density + 0.5f);
    }
}
