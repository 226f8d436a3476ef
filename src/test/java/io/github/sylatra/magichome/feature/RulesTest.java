/*
 * Unit-tests the pure decision functions of BouncePolicy, GestureRules and LauncherState with
 * plain arguments, no Android runtime and no module loaded, pinning each threshold at the values
 * just inside and just outside it.
 */
package io.github.sylatra.magichome.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.github.sylatra.magichome.feature.BouncePolicy.Decision;
import io.github.sylatra.magichome.feature.GestureRules.SwipeResult;

import org.junit.Test;

/** The pure rules that the jobs rest on. */
public class RulesTest {

    /**
     * Fixed switch lambdas: ON always reports the switch on, OFF always off.
     */
    private static final BouncePolicy.Switch ON = () -> true;
    private static final BouncePolicy.Switch OFF = () -> false;

    /**
     * A bounce must carry the given delay and retry count plus the fixed FOCUS_RETRIES; the reason
     * string is the failure message.
     */
    private static void assertBounce(Decision d, long delay, int retries) {
        assertTrue(d.reason, d.bounce);
        assertEquals(delay, d.delayMs);
        assertEquals(retries, d.retries);
        assertEquals(BouncePolicy.FOCUS_RETRIES, d.focusRetries);
    }

    private static void assertSkip(Decision d, String reasonEnd) {
        assertFalse(d.bounce);
        assertTrue(d.reason, d.reason.endsWith(reasonEnd));
    }

    @Test
    public void onTopResumedBranches() {
        // A pending home gesture outranks every guard.
        assertBounce(BouncePolicy.onTopResumed(true, -1, 10, 10, true, OFF), 16, 0);
        // An away time of 199, just under 200, is no bounce and is flagged verbose-only rather
        // than reported as a skip.
        Decision notAway = BouncePolicy.onTopResumed(false, 199, -1, -1, false, ON);
        assertFalse(notAway.bounce);
        assertTrue(notAway.verboseOnly);
        // The third argument at 1199 is still "bounced just now", while 1200 on the next line
        // passes that guard.
        assertSkip(BouncePolicy.onTopResumed(false, 200, 1199, 10, false, ON), "bounced just now");
        assertBounce(BouncePolicy.onTopResumed(false, 200, 1200, 399, true, OFF), 500, 0);
        // Changing the fourth argument from 399 to 400 turns the bounce into a multi-window skip.
        assertSkip(BouncePolicy.onTopResumed(false, 200, -1, 400, true, ON), "multi-window");
        assertSkip(BouncePolicy.onTopResumed(false, 200, -1, -1, false, OFF), "switch off");
        // The plain return path bounces after 40 ms with 4 retries.
        assertBounce(BouncePolicy.onTopResumed(false, 200, -1, -1, false, ON), 40, 4);
    }

    @Test
    public void onHomeStateBranches() {
        // onHomeState gives null whenever its first argument is false, whatever the others are.
        assertBounce(BouncePolicy.onHomeState(true, true, true, ON, -1, "NormalState"), 50, 3);
        assertBounce(BouncePolicy.onHomeState(true, false, false, ON, 0, "NormalState"), 500, 0);
        Decision fallback = BouncePolicy.onHomeState(true, false, true, OFF, -1, "NormalState");
        // With the switch off, a pending home gesture still bounces after 400 ms, and its reason
        // joins the state name and "+homeGesture".
        assertBounce(fallback, 400, 0);
        assertEquals("state=NormalState+homeGesture", fallback.reason);
        assertNull(BouncePolicy.onHomeState(false, true, true, ON, -1, "NormalState"));
        assertNull(BouncePolicy.onHomeState(false, false, false, ON, -1, "NormalState"));
    }

    @Test
    public void homeGestureFreshness() {
        // Fresh means an age from 0 to 1200 inclusive; -1 is not fresh.
        assertTrue(BouncePolicy.isHomeGestureFresh(0));
        assertTrue(BouncePolicy.isHomeGestureFresh(1200));
        assertFalse(BouncePolicy.isHomeGestureFresh(1201));
        assertFalse(BouncePolicy.isHomeGestureFresh(-1));
    }

    @Test
    public void bottomEdge() {
        // The edge starts at 90% of the height: 2160 of 2400 qualifies, 2159 does not, and zero
        // height never does.
        assertTrue(GestureRules.isBottomEdge(2160, 2400));
        assertFalse(GestureRules.isBottomEdge(2159, 2400));
        assertFalse(GestureRules.isBottomEdge(0, 0));
    }

    @Test
    public void swipeClassification() {
        // The arguments are sideways move, vertical move and duration: 180 sideways passes and 181
        // is diagonal; -219 or any downward move is too short while -300 passes; 401 ms is too
        // slow.
        assertEquals(SwipeResult.PASS, GestureRules.classifySwipeUp(180, -300, 400));
        assertEquals(SwipeResult.TOO_SHORT, GestureRules.classifySwipeUp(0, -219, 900));
        assertEquals(SwipeResult.TOO_SHORT, GestureRules.classifySwipeUp(0, 300, 100));
        assertEquals(SwipeResult.TOO_SLOW, GestureRules.classifySwipeUp(0, -300, 401));
        assertEquals(SwipeResult.DIAGONAL, GestureRules.classifySwipeUp(-181, -300, 100));
    }

    @Test
    public void tap() {
        // Up must come 0 to 250 ms after down; a true first argument, a down time of 0, or an up
        // before the down all reject.
        assertTrue(GestureRules.isTap(false, 1000, 1250));
        assertFalse(GestureRules.isTap(false, 1000, 1251));
        assertFalse(GestureRules.isTap(true, 1000, 1100));
        assertFalse(GestureRules.isTap(false, 0, 100));
        assertFalse(GestureRules.isTap(false, 1000, 999));
    }

    @Test
    public void launcherStates() {
        // isHome matches exact, case-sensitive names: "normal" passes while "normalState" does
        // not; null is never any state.
        assertTrue(LauncherState.isOverview("OverviewState"));
        assertTrue(LauncherState.isOverview("RecentsState"));
        assertFalse(LauncherState.isOverview(null));
        assertTrue(LauncherState.isHome("NormalState"));
        assertTrue(LauncherState.isHome("HomeState"));
        assertTrue(LauncherState.isHome("normal"));
        assertFalse(LauncherState.isHome("normalState"));
        assertFalse(LauncherState.isHome(null));
        assertTrue(LauncherState.isBackground("BackgroundAppState"));
        assertFalse(LauncherState.isBackground(null));
    }
}
