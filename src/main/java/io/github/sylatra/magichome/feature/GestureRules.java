/*
 * Stateless thresholds and predicates for touch handling. isBottomEdge decides whether a touch
 * starts in the bottom band, classifySwipeUp grades the finished motion, and isTap separates taps
 * from drags. The caller tracks positions and times and passes in the totals.
 */
package io.github.sylatra.magichome.feature;

/**
 * Pure swipe/tap decision logic. The caller accumulates the motion (dx/dy/duration) and only asks
 * this class for the answer. Geometry is in pixels.
 *
 * A swipe-up whose travel is more horizontal than {@code SWIPE_MAX_DX_RATIO * |dy|} is classified
 * as {@link SwipeResult#DIAGONAL}; only a near-vertical swipe-up passes.
 */
public final class GestureRules {

    private GestureRules() {}

    /** Height (px) of the bottom-screen-edge band. */
    public static final float EDGE_BOTTOM_PX = 240f;
    /** Minimum upward travel (px, negative dy) to count as a swipe-up. */
    public static final float SWIPE_MIN_PX = 220f;
    /** Maximum duration (ms) for a swipe-up. */
    public static final long SWIPE_MAX_MS = 400L;
    /** Max |dx|/|dy| ratio still treated as a vertical swipe-up. */
    public static final float SWIPE_MAX_DX_RATIO = 0.6f;
    /** Press duration for a long-press. */
    public static final long LONG_PRESS_MS = 460L;
    /** Max tap duration (down->up). */
    public static final long TAP_MAX_MS = 250L;
    /** Cooldown after a consumed swipe. */
    public static final long SWIPE_COOLDOWN_MS = 1200L;

    /** Result of classifying a touch-up as a swipe-up. */
    public enum SwipeResult { PASS, TOO_SHORT, TOO_SLOW, DIAGONAL }

    /** Is this finger y (pixels) within the bottom edge band of a screen of the given height? */
    public static boolean isBottomEdge(float y, int screenHeightPx) {
        // Example: on a 2400 px screen the band starts at 2160, so y = 2200 qualifies. A height of
        // zero or less never qualifies.
        return screenHeightPx > 0 && y >= screenHeightPx - EDGE_BOTTOM_PX;
    }

    /**
     * Classify a completed touch-up as a swipe-up.
     *
     * @param dx          finger horizontal drift (px)
     * @param dy          finger vertical travel (px); NEGATIVE = upward
     * @param durationMs  duration (ms)
     * @return PASS if it's a swipe-up; otherwise why it's not.
     */
    public static SwipeResult classifySwipeUp(float dx, float dy, long durationMs) {
        // The check order fixes the reported reason, so a short and slow swipe reports TOO_SHORT.
        // A downward dy, which is positive, always fails here. Example: dy -300 passes this check,
        // dy -200 does not.
        if (dy > -SWIPE_MIN_PX) return SwipeResult.TOO_SHORT;   // not far/upward enough
        if (durationMs > SWIPE_MAX_MS) return SwipeResult.TOO_SLOW; // a slow drag, not a flick
        // Example: dy -300 allows |dx| up to 180, so dx 200 is DIAGONAL.
        if (Math.abs(dx) > Math.abs(dy) * SWIPE_MAX_DX_RATIO) return SwipeResult.DIAGONAL;
        return SwipeResult.PASS;
    }

    /** Is this a tap (short, non-moving) vs a drag/long-press? moved = exceeded slop. */
    public static boolean isTap(boolean moved, long downTime, long upTime) {
        // A downTime of 0 is treated as no recorded press, and an up before the down is rejected.
        // Exactly 250 ms still counts as a tap.
        return !moved && downTime > 0 && upTime >= downTime && (upTime - downTime) <= TAP_MAX_MS;
    }
}
