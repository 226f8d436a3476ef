/*
 * Relays home-screen resume, top-resumed, window-focus and launcher state-change events to
 * BouncePolicy, and carries out its decisions by starting the target launcher's activity after a
 * delay. All state is static and shared: the last launcher activity, one pending bounce runnable
 * with its delay, and several uptime stamps (focus lost, last bounce, last pushed state, unlock,
 * abandoned bounce, overview, home gesture). onLauncherResumed must run first: it records the
 * activity the warm-up, overlay and unlock paths use, and it installs the screen receiver. Queued
 * bounces recheck launcher state, overview and window focus on the main thread before launching.
 * The launcher state comes from recently pushed state names or, failing that, from a StateManager
 * found by reflection.
 */
package io.github.sylatra.magichome.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import io.github.sylatra.magichome.feature.BouncePolicy;
import io.github.sylatra.magichome.feature.Constants;
import io.github.sylatra.magichome.feature.LauncherState;
import io.github.sylatra.magichome.feature.Logs;
import io.github.sylatra.magichome.feature.TargetLauncher;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 把桌面的生命周期/状态事件转交给 BouncePolicy，并按其决定执行弹回到目标桌面。
 */
public final class LauncherBridge {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private LauncherBridge() {}

    /**
     * Written by onLauncherResumed, apply and scheduleBounce, and read by warm-up, the overlay and
     * the unlock re-bounce; it stays null until the first resume.
     */
    private static volatile Activity sCurrentLauncherAct;

    /**
     * Both the receiver install and the boot warm-up are guarded by flags, so repeated resumes
     * cost only those checks plus the state log.
     */
    public static void onLauncherResumed(Activity act) {
        sCurrentLauncherAct = act;
        installScreenWatcher(act);   // 只注册一次，绑定 Application 上下文
        maybeBootWarm(act);          // 开机后静默预热一次目标桌面
        Logs.d("home resumed (state=" + currentStateName(act) + ")");
    }

    /**
     * 注册解锁/熄屏广播（运行时注册，绑定 Application 上下文，只注册一次）。
     * USER_PRESENT 时记下解锁时刻，并补跳一次之前因桌面未聚焦而放弃的弹回。
     */
    private static volatile boolean sScreenWatcherInstalled = false;
    /**
     * The flag is set only after registerReceiver returns, so a failed registration is attempted
     * again on the next resume.
     */
    private static void installScreenWatcher(Activity act) {
        if (sScreenWatcherInstalled) return;
        try {
            IntentFilter f = new IntentFilter();
            f.addAction(android.content.Intent.ACTION_USER_PRESENT);
            f.addAction(android.content.Intent.ACTION_SCREEN_OFF);
            // Registering on the application context ties the receiver to the process rather than
            // to this activity, so it keeps working if the launcher activity is recreated.
            act.getApplicationContext().registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override public void onReceive(android.content.Context c,
                                                    android.content.Intent i) {
                        // A null intent gives a null action, which matches neither branch.
                        String a = i == null ? null : i.getAction();
                        if (android.content.Intent.ACTION_USER_PRESENT.equals(a)) {
                            // cardTapAgeForRules reads this stamp to suppress the card-tap guard
                            // right after an unlock.
                            sUserPresentAt = SystemClock.uptimeMillis();
                            Logs.i("user present (unlock), state=" + sLastStateName);
                            // Runs on every unlock, but it does nothing unless a bounce was
                            // abandoned for lack of focus within the last 15s.
                            maybeBounceAfterUnlock();
                        } else if (android.content.Intent.ACTION_SCREEN_OFF.equals(a)) {
                            Logs.d("screen off, state=" + sLastStateName);
                        }
                    }
                }, f);
            sScreenWatcherInstalled = true;
            Logs.i("screen watcher installed");
        } catch (Throwable t) {
            Logs.w("screen watcher failed: " + t);
        }
    }

    /** 上次 USER_PRESENT(真正解锁)的 uptimeMillis；0=没发生过。 */
    private static volatile long sUserPresentAt = 0;

    /**
     * 交给策略用的卡片点击年龄：解锁后 1500ms 内忽略卡片点击保护（返回 -1）。
     */
    private static long cardTapAgeForRules(long now) {
        // A negative tap age is returned unchanged, so the unlock window matters only when a tap
        // age exists; e.g. tap age 400 with unlock 900ms ago gives -1, while an unlock 2000ms ago
        // gives 400.
        long age = RecentsTouchHandler.cardTapAge(now);
        if (age < 0) return age;
        long sinceUnlock = sUserPresentAt > 0 ? (now - sUserPresentAt) : -1;
        if (sinceUnlock >= 0 && sinceUnlock < BouncePolicy.UNLOCK_TAP_GRACE_MS) {
            Logs.i("ignore card-tap guard: unlocked " + sinceUnlock + "ms ago");
            return -1;
        }
        return age;
    }

    /** Home topResumed 变化：失去时取消待弹回，获得时交给策略决定。 */
    public static void onTopResumed(Activity act, boolean resumed) {
        // Other activities from the launcher packages are ignored; only the MAIN+HOME entry
        // activity drives bounces.
        if (act == null || !isHomeActivity(act)) return;
        Logs.d("topResumed=" + resumed + " state=" + currentStateName(act));
        if (!resumed) {
            // The loss time is kept so the next gain can report how long home was away; the gain
            // resets it to 0, so each gap is reported once.
            sTopLostAt = SystemClock.uptimeMillis();
            cancelPendingBounce("lost topResumed");
        } else {
            long prevTopLostAt = sTopLostAt;
            sTopLostAt = 0;
            // 仍处于 overview 时不弹回
            if (LauncherState.isOverview(effectiveStateName(act))) {
                Logs.i("topResumed but overview, skip");
                return;
            }
            long now = SystemClock.uptimeMillis();
            // The value -1 means "never happened" for both ages; e.g. lost at 10000 and regained
            // at 10300 passes 300.
            apply(act, BouncePolicy.onTopResumed(
                isHomeGestureFresh(),
                prevTopLostAt > 0 ? (now - prevTopLostAt) : -1,
                sLastBouncedAt > 0 ? (now - sLastBouncedAt) : -1,
                cardTapAgeForRules(now),
                isInMultiWindow(act),
                recentsExitSwitch(act)));
        }
    }

    /**
     * 桌面窗口焦点变化：失去焦点时取消待弹回。
     */
    public static void onWindowFocusChanged(Activity act, boolean hasFocus) {
        if (act == null || !isHomeActivity(act)) return;
        if (!hasFocus) {
            // The log is emitted only when a bounce is queued; cancelPendingBounce alone would
            // already be a no-op otherwise.
            if (sPendingBounce != null) {
                Logs.i("home lost window focus, cancel bounce");
                cancelPendingBounce("lost window focus");
            }
        }
    }

    /**
     * Launcher state 变化。states[0] 是新态。
     */
    public static void onStateChanged(List<Object> states) {
        if (states == null || states.isEmpty()) return;
        Object newState = states.get(0);
        if (newState == null) return;
        // States are identified by class simple name, which is what the LauncherState helpers
        // compare against.
        String stateName = newState.getClass().getSimpleName();
        // prev is read before the overwrite, so it holds the state that preceded this change.
        String prev = sPrevStateName;
        sPrevStateName = stateName;
        sLastStateName = stateName;
        // This stamp lets effectiveStateName trust sLastStateName for 1500ms instead of reading
        // state by reflection.
        sLastStateAt = SystemClock.uptimeMillis();
        Logs.d("state -> " + stateName + " (prev=" + prev + ")");

        boolean nowOverview = LauncherState.isOverview(stateName);
        if (nowOverview) sLastOverviewAt = SystemClock.uptimeMillis();

        // overview 叠层：进 overview 时预热并显示，离开时隐藏
        Activity act = sCurrentLauncherAct;
        if (nowOverview) {
            warmTargetSilently("overview");
            OverviewOverlay.show(act);
        } else {
            OverviewOverlay.hide();
        }

        // 进 overview / 后台不弹；回普通桌面再据上一态+开关决定。
        if (nowOverview || LauncherState.isBackground(stateName)) {
            cancelPendingBounce("non-home state: " + stateName);
            return;
        }
        if (!LauncherState.isHome(stateName) || act == null || act.isFinishing()) return;

        boolean prevOverview = LauncherState.isOverview(prev);
        BouncePolicy.Decision d = BouncePolicy.onHomeState(
            prevOverview, isInMultiWindow(act), isHomeGestureFresh(),
            prevOverview ? recentsExitSwitch(act) : NEVER_ON,
            cardTapAgeForRules(SystemClock.uptimeMillis()),
            stateName);
        if (d != null && d.bounce) {
            Logs.i("recents exit (" + prev + " -> " + stateName + "), bounce to target");
        }
        apply(act, d);
    }

    /** 把 Decision 落地：要么定时弹回，要么记录原因忽略。 */
    private static void apply(Activity act, BouncePolicy.Decision d) {
        // A null decision is dropped silently with no log.
        if (d == null) return;
        if (d.bounce) {
            // The activity from the event replaces the stored one, so the warm-up and unlock paths
            // follow the activity that triggered the bounce.
            sCurrentLauncherAct = act;
            scheduleBounce(act, d.delayMs, d.reason, d.retries, d.focusRetries);
        } else if (d.verboseOnly) {
            Logs.d(d.reason);
        } else {
            Logs.i(d.reason);
        }
    }

    /** 无重试，默认焦点重试 6 次。 */
    public static void scheduleBounce(Activity act, long delayMs, String reason) {
        // Default values: no state retries, and up to 6 focus retries 150ms apart.
        scheduleBounce(act, delayMs, reason, 0, BouncePolicy.FOCUS_RETRIES);
    }

    /** 带重试参数，默认焦点重试 6 次。 */
    public static void scheduleBounce(Activity act, long delayMs, String reason, int retries) {
        scheduleBounce(act, delayMs, reason, retries, BouncePolicy.FOCUS_RETRIES);
    }

    /** 待弹回实际用的延迟；MAX=空闲。 */
    private static volatile long sPendingDelay = Long.MAX_VALUE;

    /**
     * 在 delayMs 后弹回。已有更早（delay 不大于本次）的待弹回时忽略本次，否则替换它。
     * @param retries      overview/状态不确定时的重试上限
     * @param focusRetries 桌面未拿到窗口焦点时的重试上限
     */
    public static void scheduleBounce(final Activity act, final long delayMs, final String reason,
                                      final int retries, final int focusRetries) {
        sCurrentLauncherAct = act;
        if (sPendingBounce != null) {
            // 比已排队的更晚 => 保留已排队的
            if (delayMs >= sPendingDelay) {
                Logs.d("keep earlier pending bounce");
                return;
            }
            sHandler.removeCallbacks(sPendingBounce);
            sPendingBounce = null;
            sPendingDelay = Long.MAX_VALUE;
        }
        sPendingBounce = new Runnable() {
            @Override public void run() {
                // The slot is cleared before the checks, so a retry's scheduleBounce call finds no
                // pending bounce and is always queued.
                sPendingBounce = null;
                sPendingDelay = Long.MAX_VALUE;
                try {
                    if (act.isFinishing() || act.isDestroyed()) {
                        Logs.i("skip bounce: activity gone");
                        return;
                    }
                    // 主页手势不新鲜时，须确认 Launcher 状态已回到首页，否则重试或放弃
                    if (!isHomeGestureFresh()) {
                        String s = effectiveStateName(act);
                        if (LauncherState.isOverview(s)) {
                            if (retries > 0) {
                                Logs.i("overview still showing (state=" + s + "), retry bounce (" + retries + " left)");
                                // Each state retry spends one unit of retries, re-enters after a
                                // fixed 150ms and carries focusRetries unchanged; with retries=3
                                // the runnable can run at most four times on this path.
                                scheduleBounce(act, 150, reason, retries - 1, focusRetries); return;
                            }
                            Logs.i("skip bounce: overview showing (state=" + s + ")"); return;
                        }
                        // 状态未知或不在首页：重试，耗尽后放弃
                        if (s == null || s.length() == 0) {
                            if (retries > 0) {
                                Logs.i("launcher state unknown, retry bounce (" + retries + " left)");
                                scheduleBounce(act, 150, reason, retries - 1, focusRetries); return;
                            }
                            Logs.i("skip bounce: launcher state unknown"); return;
                        }
                        if (!LauncherState.isHome(s)) {
                            if (retries > 0) {
                                Logs.i("launcher still in " + s + ", retry bounce (" + retries + " left)");
                                scheduleBounce(act, 150, reason, retries - 1, focusRetries); return;
                            }
                            Logs.i("skip bounce: launcher stayed in " + s); return;
                        }
                    }
                    // This check reads the StateManager directly, bypassing the pushed name, and
                    // it runs even when the home gesture is fresh.
                    if (isOverviewNow(act)) {
                        if (retries > 0) {
                            Logs.i("overview still showing, retry bounce (" + retries + " left)");
                            // Overview retries here use a shorter 50ms delay than the state
                            // retries above.
                            scheduleBounce(act, 50, reason, retries - 1, focusRetries);
                            return;
                        }
                        Logs.i("skip bounce: overview showing");
                        return;
                    }
                    // 桌面没有窗口焦点：可能正在打开应用，重试，耗尽后记下留给解锁补跳
                    if (!act.hasWindowFocus()) {
                        if (focusRetries > 0) {
                            Logs.i("home not focused yet, retry bounce (" + focusRetries + " left)");
                            // Focus retries use their own counter; the default of 6 allows six
                            // more tries 150ms apart, about 900ms in total.
                            scheduleBounce(act, BouncePolicy.FOCUS_RETRY_MS, reason, retries, focusRetries - 1);
                            return;
                        }
                        Logs.i("skip bounce: home not focused (probably opening an app)");
                        // maybeBounceAfterUnlock reads this stamp when USER_PRESENT arrives.
                        sLostBounceAt = SystemClock.uptimeMillis();
                        return;
                    }
                    bounceToTarget(act);
                } catch (Throwable t) {
                    // Any exception is logged, and the slot was already cleared, so later events
                    // can queue a fresh bounce.
                    Logs.e("delayed bounce failed", t);
                }
            }
        };
        // The delay is recorded together with the runnable so that later calls can compare against
        // it.
        sPendingDelay = delayMs;
        sHandler.postDelayed(sPendingBounce, delayMs);
        Logs.d("scheduled bounce in " + delayMs + "ms (" + reason + ")");
    }

    /**
     * This is a no-op when nothing is pending; otherwise it removes the callback and returns the
     * slot to its idle state.
     */
    public static void cancelPendingBounce(String reason) {
        if (sPendingBounce != null) {
            sHandler.removeCallbacks(sPendingBounce);
            sPendingBounce = null;
            sPendingDelay = Long.MAX_VALUE;
            Logs.d("cancelled pending bounce: " + reason);
        }
    }

    public static boolean hasPendingBounce() { return sPendingBounce != null; }

    /** 解析出目标桌面 Activity 立刻启动。 */
    public static void bounceToTarget(Activity from) {
        // 每次都校验目标缓存是否过期
        TargetLauncher.refreshIfStale(from);
        // A null intent means the target activity could not be resolved; nothing is launched and
        // the home gesture stays armed.
        Intent intent = TargetLauncher.launchIntent();
        if (intent == null) {
            Logs.w("target launcher activity unknown: " + TargetLauncher.pkg());
            return;
        }
        try {
            from.startActivity(intent);
            // The stamp is set only after startActivity returns, and it feeds the
            // since-last-bounce age passed in onTopResumed.
            sLastBouncedAt = SystemClock.uptimeMillis();
            // 弹回后消费掉主页手势
            consumeHomeGesture();
            Logs.i("bounced -> " + TargetLauncher.pkg() + ", from "
                + from.getComponentName().flattenToShortString()
                + " state=" + sLastStateName);
        } catch (Throwable t) {
            Logs.e("bounce failed", t);
        }
    }

    /**
     * This handler is bound to the main looper, so delayed bounces, retries and warm-ups all run
     * on the UI thread where Activity calls are made.
     */
    private static final android.os.Handler sHandler = new android.os.Handler(Looper.getMainLooper());

    /** 恒为关的开关。 */
    private static final BouncePolicy.Switch NEVER_ON = new BouncePolicy.Switch() {
        // Passed to onHomeState when the previous state was not overview, so the policy sees the
        // recents-exit switch as off.
        @Override public boolean isOn() { return false; }
    };

    /** 主页手势时间戳（uptimeMillis）；0=未布防。新鲜度判定委托 BouncePolicy。 */
    private static volatile long sHomeGestureAt = 0;

    /** 待执行的弹回 Runnable。 */
    private static volatile Runnable sPendingBounce = null;

    /** 上次失去 topResumed 的 uptime；0=无。 */
    private static volatile long sTopLostAt = 0;

    /** 上次实际弹回的 uptime。 */
    private static volatile long sLastBouncedAt = 0;

    /** 最近一次 onStateChanged 收到的状态简名 + 时间。 */
    private static volatile String sLastStateName = "";
    /**
     * Stays 0 until the first onStateChanged, which makes effectiveStateName fall back to
     * reflection.
     */
    private static volatile long sLastStateAt = 0;

    /**
     * 上次因桌面未聚焦而放弃弹回的时刻；0=无。供解锁后补跳，15s 后作废。
     */
    private static volatile long sLostBounceAt = 0;

    /** 最近一次进入 overview 的时刻。 */
    private static volatile long sLastOverviewAt = 0;

    /** 上一个 state 简名（onStateChanged 内自维护）。 */
    private static volatile String sPrevStateName = "";

    /** 开机预热是否已处理过（每进程只处理一次）。 */
    private static volatile boolean sBootWarmArmed = false;
    /** 最近一次真正下发预热的时刻（uptimeMillis）；0=从未。配合 1500ms 冷却限速。 */
    private static volatile long sLastWarmAt = 0;

    /** 在主线程上预热目标桌面。 */
    public static void postWarm(final String why) {
        // Posting moves the warm-up onto the main thread, so callers on other threads can request
        // it.
        sHandler.post(new Runnable() {
            @Override public void run() { warmTargetSilently(why); }
        });
    }

    private static void maybeBootWarm(Activity act) {
        if (sBootWarmArmed) return;
        // elapsedRealtime counts time since boot including deep sleep, unlike the uptimeMillis
        // stamps used elsewhere; the limit is 10*60*1000 = 600000ms.
        long uptime = SystemClock.elapsedRealtime();
        // The flag is set before the time check, so the decision is made once per process even
        // when it is too late to warm up.
        sBootWarmArmed = true;
        if (uptime > BouncePolicy.BOOT_WARM_WINDOW_MS) return;   // 只在开机后 10 分钟内
        sHandler.postDelayed(new Runnable() {
            @Override public void run() { warmTargetSilently("boot"); }
        }, BouncePolicy.BOOT_WARM_DELAY_MS);
        Logs.i("boot warm scheduled in 6000ms (uptime=" + uptime + "ms)");
    }

    /**
     * 通过获取目标桌面导出的 ContentProvider 拉起其进程，随即释放。失败只记日志。
     */
    public static void warmTargetSilently(final String why) {
        final Activity act = sCurrentLauncherAct;
        if (act == null) { Logs.w("warm(" + why + ") skipped: no launcher activity"); return; }
        // 1500ms 冷却限速
        long now = SystemClock.uptimeMillis();
        // For example, a last warm at 5000 and now 6000 gives 1000 < 1500, so the request is
        // skipped; the first request passes once uptime exceeds 1500ms.
        if (now - sLastWarmAt < BouncePolicy.WARM_MIN_INTERVAL_MS) return;
        // The stamp is taken before the provider lookup, so skipped or failed attempts also count
        // toward the cooldown.
        sLastWarmAt = now;
        TargetLauncher.refreshIfStale(act);
        final Uri uri = TargetLauncher.warmParsedUri();
        if (uri == null) {
            Logs.d("warm(" + why + ") skipped: no exported provider for " + TargetLauncher.pkg());
            return;
        }
        ContentProviderClient client = null;
        try {
            // Acquiring a client binds to the provider, which requires its hosting process to be
            // running; the client is released in finally right away.
            client = act.getContentResolver().acquireContentProviderClient(uri);
            if (client != null) {
                Logs.i("warm(" + why + ") -> " + TargetLauncher.pkg() + " process requested");
            } else {
                Logs.w("warm(" + why + ") -> provider not acquired: " + uri);
            }
        } catch (Throwable t) {
            Logs.w("warm(" + why + ") failed: " + t);
        } finally {
            if (client != null) {
                try { client.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /** recents-exit 开关：每次读取前先校验目标缓存。 */
    private static BouncePolicy.Switch recentsExitSwitch(final Activity act) {
        // A fresh Switch is returned each call, and the cache refresh and flag read happen only
        // when the policy calls isOn.
        return new BouncePolicy.Switch() {
            @Override public boolean isOn() {
                TargetLauncher.refreshIfStale(act);
                return TargetLauncher.recentsExitEnabled();
            }
        };
    }

    private static boolean isInMultiWindow(Activity act) {
        try {
            // Any exception from the platform call is treated as not being in multi-window mode.
            return act.isInMultiWindowMode();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 是否是桌面入口 Activity：包名属于 LAUNCHER_PKGS，且 intent 为 ACTION_MAIN + CATEGORY_HOME。
     */
    public static boolean isHomeActivity(Activity act) {
        // Both the package and the MAIN+HOME intent must match, so other activities of a launcher
        // package are rejected.
        ComponentName cn = act.getComponentName();
        if (cn == null) return false;
        if (!isLauncherPkg(cn.getPackageName())) return false;
        android.content.Intent in = act.getIntent();
        return in != null
            && android.content.Intent.ACTION_MAIN.equals(in.getAction())
            && in.hasCategory(android.content.Intent.CATEGORY_HOME);
    }

    public static boolean isLauncherPkg(String pkg) {
        for (String p : Constants.LAUNCHER_PKGS) if (p.equals(pkg)) return true;
        return false;
    }

    /** 主页手势时间戳是否新鲜；阈值在 BouncePolicy。 */
    public static boolean isHomeGestureFresh() {
        // Zero or negative means disarmed, so the policy's threshold is never consulted in that
        // case.
        long t = sHomeGestureAt;
        if (t <= 0) return false;
        return BouncePolicy.isHomeGestureFresh(SystemClock.uptimeMillis() - t);
    }

    /** 主页手势时间戳布防。 */
    public static void armHomeGesture() { sHomeGestureAt = SystemClock.uptimeMillis(); }
    /** 主页手势撤防。 */
    public static void disarmHomeGesture() { sHomeGestureAt = 0; }
    /**
     * Same effect as disarmHomeGesture, but used after a successful bounce so the same gesture
     * cannot trigger a second one.
     */
    private static void consumeHomeGesture() { sHomeGestureAt = 0; }

    /** 当前是否 overview。走 StateManager 反射。 */
    public static boolean isOverviewNow(Activity act) {
        // This always reads state by reflection, not the pushed name, so it reflects the
        // StateManager at call time.
        return LauncherState.isOverview(currentStateName(act));
    }

    /** 最近 900ms 内是否见过 overview。 */
    public static boolean wasOverviewRecently() {
        long t = sLastOverviewAt;
        // For example, overview seen at 4000 and now 4800 gives 800 <= 900, so this returns true;
        // a stamp of 0 always gives false.
        return t > 0 && (SystemClock.uptimeMillis() - t) <= BouncePolicy.OVERVIEW_MEMORY_MS;
    }

    /** 当前生效状态：优先用 1.5s 内 onStateChanged 推过来的，否则反射读取。 */
    private static String effectiveStateName(Activity act) {
        // For example, a state pushed 1000ms ago is returned directly, while one pushed 2000ms ago
        // falls back to currentStateName.
        long t = sLastStateAt;
        String s = sLastStateName;
        if (t > 0 && s != null && s.length() > 0
                && (SystemClock.uptimeMillis() - t) <= BouncePolicy.STATE_TRUST_MS) {
            return s;
        }
        return currentStateName(act);
    }

    /** 解锁后补跳：之前因桌面未聚焦放弃的弹回，15s 内且桌面在前台、处于首页、开关打开时补跳一次。 */
    private static void maybeBounceAfterUnlock() {
        long lost = sLostBounceAt;
        if (lost <= 0) return;
        long age = SystemClock.uptimeMillis() - lost;
        if (age > BouncePolicy.UNLOCK_BOUNCE_WINDOW_MS) { sLostBounceAt = 0; return; }   // 过期作废
        sLostBounceAt = 0;                                 // 即时清，防双跳
        final Activity act = sCurrentLauncherAct;
        if (act == null || act.isFinishing() || act.isDestroyed()) return;
        // The checks are repeated inside the 80ms runnable because the activity can finish or lose
        // focus in the meantime.
        sHandler.postDelayed(new Runnable() { public void run() {
            try {
                if (act.isFinishing() || act.isDestroyed() || !act.hasWindowFocus()) {
                    Logs.i("skip unlock bounce: home not in front"); return;
                }
                String s = effectiveStateName(act);
                if (!LauncherState.isHome(s)) { Logs.i("skip unlock bounce: state=" + s); return; }
                // Unlike a queued bounce, this path reads the recents-exit switch itself and skips
                // the policy.
                if (!recentsExitSwitch(act).isOn()) { Logs.i("skip unlock bounce: recents-exit switch off"); return; }
                Logs.i("unlock bounce (skipped earlier because locked), state=" + s);
                bounceToTarget(act);
            } catch (Throwable t) { Logs.e("unlock bounce failed", t); }
        }}, BouncePolicy.UNLOCK_BOUNCE_DELAY_MS);
    }

    /** 反射读取当前 Launcher state 简名（getStateManager().getState()）；取不到返回 ""。 */
    public static String currentStateName(Activity act) {
        try {
            // 缓存的 StateManager 只对同一个未销毁的 Activity 有效，否则重新查找
            Object sm = sStateManager;
            // A cached StateManager is reused only for the same activity while it is not finishing
            // or destroyed; any other case triggers a fresh lookup.
            if (sm == null || sStateOwner != act || act.isFinishing() || act.isDestroyed()) {
                sm = findStateManager(act);
                sStateManager = sm;
                sStateOwner = sm == null ? null : act;
                if (sm == null) Logs.w("state manager not found on " + act.getClass().getSimpleName());
            }
            if (sm == null) return "";
            // getMethod finds only public methods, so a non-public getState lands in the catch and
            // returns "".
            Method getState = sm.getClass().getMethod("getState");
            Object state = getState.invoke(sm);
            return state != null ? state.getClass().getSimpleName() : "";
        } catch (Throwable t) {
            // 清缓存，下次重新查找
            sStateManager = null; sStateOwner = null;
            return "";
        }
    }

    private static volatile Object sStateManager = null;
    private static volatile Activity sStateOwner = null;   // 缓存对应的 Activity
    /** 反射取 StateManager：沿继承链找 getStateManager()，找不到再按字段类型扫。 */
    private static Object findStateManager(Activity act) {
        // The first class in the chain that declares getStateManager wins; NoSuchMethodException
        // moves on to the superclass, but any other failure returns null without the field scan.
        for (Class<?> c = act.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method gm = c.getDeclaredMethod("getStateManager");
                gm.setAccessible(true);
                return gm.invoke(act);
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable ignored) {
                return null;
            }
        }
        // 兜底：按字段类型扫
        for (Class<?> c = act.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                // Fields are matched by the simple name of their type alone, and the first
                // accessible match is returned; access failures move on to the next field.
                if (f.getType().getSimpleName().equals("StateManager")) {
                    try {
                        f.setAccessible(true);
                        return f.get(act);
                    } catch (Throwable ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * App 列表当前是否打开：反射调用 isAppsViewVisible() / isDisplayAppsView()，任一为 true 即算打开。
     */
    private static Method sAppsVisibleMethod = null;
    /**
     * Both methods are cached together, keyed on the declaring class of the first; when it is
     * inherited or absent, both lookups repeat on every call.
     */
    private static Method sDisplayAppsMethod = null;
    public static boolean isAppsViewOpen(Activity act) {
        Class<?> cls = act.getClass();
        try {
            if (sAppsVisibleMethod == null || sAppsVisibleMethod.getDeclaringClass() != cls) {
                sAppsVisibleMethod = findNoArgBoolean(cls, "isAppsViewVisible");
                sDisplayAppsMethod = findNoArgBoolean(cls, "isDisplayAppsView");
            }
            // Each result is compared with Boolean.TRUE, so an exception from the first invoke
            // skips the second check and returns false.
            if (sAppsVisibleMethod != null && Boolean.TRUE.equals(sAppsVisibleMethod.invoke(act))) return true;
            if (sDisplayAppsMethod != null && Boolean.TRUE.equals(sDisplayAppsMethod.invoke(act))) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** 查找返回 boolean 的公有无参方法；没有则返回 null。 */
    private static Method findNoArgBoolean(Class<?> cls, String name) {
        try {
            Method m = cls.getMethod(name);
            // getMethod includes inherited public methods; a method returning anything other than
            // primitive boolean, including Boolean, counts as absent.
            return m.getReturnType() == boolean.class ? m : null;
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /**
     * 用户当前是否停在桌面首页：状态为首页、不是 overview，且 App 列表未打开。
     */
    public static boolean isSittingOnHomeWorkspace(Activity act) {
        // A missing or dying activity is reported as not on the workspace before any reflection is
        // done.
        if (act == null || act.isFinishing() || act.isDestroyed()) {
            return false;
        }
        String simpleName = currentStateName(act);
        boolean appsViewOpen = isAppsViewOpen(act);
        // The state must pass isHome and also fail isOverview, and the apps list must be closed.
        boolean ok = LauncherState.isHome(simpleName) && !LauncherState.isOverview(simpleName) && !appsViewOpen;
        Logs.d("home workspace check: state=" + simpleName + " appsViewOpen=" + appsViewOpen + " ok=" + ok);
        return ok;
    }

    /**
     * Returns null until the first onLauncherResumed, and afterwards the last activity recorded by
     * resume, apply or scheduleBounce.
     */
    public static Activity currentActivity() { return sCurrentLauncherAct; }
}
