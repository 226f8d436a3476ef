/*
 * Turns timing and state values measured by the hooks into bounce-or-skip verdicts, with no stored
 * state. onTopResumed handles an activity resume and always returns a Decision. onHomeState
 * handles a launcher state change and may return null for "do nothing". Ages are in milliseconds,
 * and a negative age is treated as "no such event", because every age guard checks >= 0 first.
 * Switch arguments are read only when the code reaches them, so a toggle takes effect on the next
 * decision.
 */
package io.github.sylatra.magichome.feature;

/**
 * Decides when and how to bounce out of the launcher's Recents/home state. Pure policy with no
 * Android dependency: each input is a plain value the hooks already measure (bounce age, card-tap
 * age, switch state, ...), and each rule is one method returning a {@link Decision} that the hooks
 * execute.
 */
public final class BouncePolicy {

    // ---- Hardcoded internal constants (not user settings) ----
    public static final long HOME_GESTURE_TTL_MS = 1200L;   // a home gesture counts as fresh within this
    public static final long STATE_TRUST_MS = 1500L;        // state-only arm trust window
    public static final long BOUNCE_DEDUPE_MS = 1200L;      // never bounce again within this
    public static final long UNLOCK_TAP_GRACE_MS = 1500L;   // real tap outranks the unlock bounce

    public static final long FALLBACK_DELAY_MS = 400L;       // state fallback delay
    public static final long TOP_RESUMED_DELAY_MS = 16L;     // fast path delay
    public static final long TOP_RESUMED_FALLBACK_DELAY_MS = 40L;
    /**
     * Retry count used only by the plain from-background bounce in onTopResumed.
     */
    public static final int TOP_RESUMED_RETRIES = 4;
    public static final long RECENTS_EXIT_DELAY_MS = 50L;
    public static final long CARD_TAP_DEFER_MS = 500L;       // reschedule check while a card tap is live
    /**
     * Every bounce Decision carries this as focusRetries, and every skip carries 0.
     */
    public static final int FOCUS_RETRIES = 6;
    public static final long FOCUS_RETRY_MS = 150L;
    public static final int RECENTS_EXIT_RETRIES = 3;

    public static final long CARD_TAP_GUARD_MS = 400L;       // a card tap younger than this counts as live
    public static final long OVERVIEW_MEMORY_MS = 900L;      // remember we were on Recents across a brief resume
    public static final long UNLOCK_BOUNCE_DELAY_MS = 80L;
    public static final long UNLOCK_BOUNCE_WINDOW_MS = 15_000L;

    public static final long TOP_RESUMED_MIN_BG_MS = 200L;   // minimum time away to count as "from background"
    public static final long WARM_MIN_INTERVAL_MS = 1500L;  // rate-limit the warm ping
    public static final long BOOT_WARM_DELAY_MS = 6_000L;
    public static final long BOOT_WARM_WINDOW_MS = 10 * 60_000L;

    /** Reads a settings switch at call time (tracks live toggles). */
    public interface Switch {
        boolean isOn();
    }

    private BouncePolicy() {
    }

    /** True when the time since the last home gesture is within {@link #HOME_GESTURE_TTL_MS}. */
    public static boolean isHomeGestureFresh(long msSinceGesture) {
        // Both ends are inclusive and a negative age is rejected: 0 and 1200 are fresh, while 1201
        // and -1 are not.
        return msSinceGesture >= 0 && msSinceGesture <= HOME_GESTURE_TTL_MS;
    }

    /**
     * topResumed rule. With a pending home-gesture token it bounces right away. Without one it only
     * acts when the resume comes from background, and then skips on a recent bounce, defers on a
     * recent card tap, and skips in multi-window or when the switch is off.
     */
    public static Decision onTopResumed(boolean homeGesturePending, long msSinceBackground,
                                        long msSinceLastBounce, long msSinceCardTap,
                                        boolean multiWindow, Switch launcherSwitch) {
        // A pending token outranks every later guard, so dedupe, card tap, multi-window and the
        // switch are never consulted: bounce after 16 ms with no follow-up retries.
        if (homeGesturePending) {
            return Decision.bounce(TOP_RESUMED_DELAY_MS, "topResumed+homeGesture", 0);
        }
        // For example, 150 ms since background gives a verbose-only skip, while 200 ms counts as
        // from background.
        boolean fromBackground = msSinceBackground >= TOP_RESUMED_MIN_BG_MS;
        if (!fromBackground) {
            return Decision.skipVerbose("topResumed without home-gesture token, skip (not from background)");
        }
        // This runs before the card-tap check, so a recent bounce suppresses even the deferred
        // check.
        if (msSinceLastBounce >= 0 && msSinceLastBounce < BOUNCE_DEDUPE_MS) {
            return Decision.skip("topResumed from background, skip: bounced just now");
        }
        // A live card tap schedules a 500 ms check with 0 retries instead of skipping. Because it
        // comes before the multi-window and switch guards, it is returned even when either of them
        // would skip.
        if (msSinceCardTap >= 0 && msSinceCardTap < CARD_TAP_GUARD_MS) {
            return Decision.bounce(CARD_TAP_DEFER_MS, "topResumed-from-bg, card tapped just now: defer and check", 0);
        }
        if (multiWindow) return Decision.skip("topResumed from background, skip: multi-window");
        if (!launcherSwitch.isOn()) return Decision.skip("topResumed from background, skip: switch off");
        // All guards passed: bounce after 40 ms with TOP_RESUMED_RETRIES follow-up checks.
        return Decision.bounce(TOP_RESUMED_FALLBACK_DELAY_MS, "topResumed-from-bg", TOP_RESUMED_RETRIES);
    }

    /**
     * setState() rule, in priority order:
     *   1. recents -> home with the recents-exit switch on (deferred when a card was tapped just now);
     *   2. the state fallback for a pending home gesture outside multi-window.
     * Returns null = do nothing.
     */
    public static Decision onHomeState(boolean isOverview, boolean multiWindow, boolean liveSwipePending,
                                       Switch recentsExitOn, long msSinceCardTap, String state) {
        // This branch wins over a pending live swipe and does not look at multiWindow.
        if (isOverview && recentsExitOn.isOn()) {
            // Same 400 ms card-tap window as onTopResumed. The bounce is deferred by 500 ms with
            // no retries.
            if (msSinceCardTap >= 0 && msSinceCardTap < CARD_TAP_GUARD_MS) {
                return Decision.bounce(CARD_TAP_DEFER_MS, "recents->home, card tapped just now: defer and check", 0);
            }
            return Decision.bounce(RECENTS_EXIT_DELAY_MS, "recents->home", RECENTS_EXIT_RETRIES);
        }
        // state only feeds the reason text. A pending swipe in multi-window falls through to null.
        if (!multiWindow && liveSwipePending) {
            return Decision.bounce(FALLBACK_DELAY_MS, "state=" + state + "+homeGesture", 0);
        }
        // null, not a skip Decision, so callers must null-check before reading fields.
        return null;
    }

    /**
     * A single bounce decision. {@code retries} is how many follow-up checks to schedule;
     * {@code focusRetries} is how many focus checks the hook makes after a bounce.
     * {@code verboseOnly} marks a skip that is logged only with debug on.
     */
    public static final class Decision {
        /**
         * false means skip. Skips always have delayMs 0, retries 0 and focusRetries 0.
         */
        public final boolean bounce;
        public final long delayMs;
        public final String reason;
        public final int retries;
        public final int focusRetries;
        public final boolean verboseOnly;

        /**
         * Private, so decisions come only from bounce, skip and skipVerbose.
         */
        private Decision(boolean bounce, long delayMs, String reason, int retries,
                         int focusRetries, boolean verboseOnly) {
            this.bounce = bounce;
            this.delayMs = delayMs;
            this.reason = reason;
            this.retries = retries;
            this.focusRetries = focusRetries;
            this.verboseOnly = verboseOnly;
        }

        public static Decision bounce(long delayMs, String reason, int retries) {
            return new Decision(true, delayMs, reason, retries, FOCUS_RETRIES, false);
        }

        public static Decision skip(String reason) {
            return new Decision(false, 0, reason, 0, 0, false);
        }

        /** A skip that is logged only with debug on. */
        public static Decision skipVerbose(String reason) {
            return new Decision(false, 0, reason, 0, 0, true);
        }
    }
}
