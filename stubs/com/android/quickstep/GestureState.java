/*
 * Stand-in for the stock launcher's gesture state (it cannot be had here): both setEndTarget
 * overloads run through the framework stand-in's dispatch. It is not part of the module.
 */
package com.android.quickstep;

import io.github.libxposed.api.XposedModule;

/** The state of one system navigation gesture. */
public class GestureState {

    /** Where a gesture ends. */
    public enum GestureEndTarget { HOME, LAST_TASK }

    private GestureEndTarget mEndTarget;

    public GestureEndTarget getEndTarget() {
        return mEndTarget;
    }

    public void setEndTarget(GestureEndTarget target) {
        XposedModule.dispatch(XposedModule.method(GestureState.class, "setEndTarget",
                GestureEndTarget.class), this, () -> {
            mEndTarget = target;
            return null;
        }, target);
    }

    public void setEndTarget(GestureEndTarget target, boolean isAtomic) {
        XposedModule.dispatch(XposedModule.method(GestureState.class, "setEndTarget",
                GestureEndTarget.class, boolean.class), this, () -> {
            mEndTarget = target;
            return null;
        }, target, isAtomic);
    }
}
