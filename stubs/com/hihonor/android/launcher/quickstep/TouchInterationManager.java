/*
 * Stand-in for the stock launcher's gesture input manager (it cannot be had here): the two methods
 * that the module hooks, run through the framework stand-in's dispatch. It is not part of the
 * module.
 */
package com.hihonor.android.launcher.quickstep;

import android.view.MotionEvent;

import com.android.quickstep.GestureState.GestureEndTarget;

import io.github.libxposed.api.XposedModule;

/** Receives the motion events of the system gesture pipeline. */
public class TouchInterationManager {

    public void processGestureInputEvent(MotionEvent ev) {
        XposedModule.dispatch(XposedModule.method(TouchInterationManager.class,
                "processGestureInputEvent", MotionEvent.class), this, () -> null, ev);
    }

    public void createOtherActivityInputConsumer(GestureEndTarget target, MotionEvent ev) {
        XposedModule.dispatch(XposedModule.method(TouchInterationManager.class,
                "createOtherActivityInputConsumer", GestureEndTarget.class, MotionEvent.class),
                this, () -> null, target, ev);
    }
}
