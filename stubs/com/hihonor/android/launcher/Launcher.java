/*
 * Stand-in for the stock launcher's home activity (it cannot be had here): the members that the
 * module looks up by name, and the Activity methods that the module hooks, each run through the
 * framework stand-in's dispatch. It is not part of the module.
 */
package com.hihonor.android.launcher;

import android.app.Activity;
import android.view.MotionEvent;

import com.android.launcher3.statemanager.StateManager;

import io.github.libxposed.api.XposedModule;

/** The home activity, started with MAIN + HOME. */
public class Launcher extends Activity {

    private final StateManager mStateManager = new StateManager();
    private boolean mAppsViewVisible;

    public StateManager getStateManager() {
        return mStateManager;
    }

    public boolean isAppsViewVisible() {
        return mAppsViewVisible;
    }

    /** Opens or closes the apps view. */
    public void setAppsViewVisible(boolean visible) {
        mAppsViewVisible = visible;
    }

    @Override
    protected void onResume() {
        XposedModule.dispatch(XposedModule.method(Activity.class, "onResume"), this, () -> {
            super.onResume();
            return null;
        });
    }

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        XposedModule.dispatch(XposedModule.method(Activity.class, "onTopResumedActivityChanged",
                boolean.class), this, () -> {
            super.onTopResumedActivityChanged(isTopResumedActivity);
            return null;
        }, isTopResumedActivity);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        XposedModule.dispatch(XposedModule.method(Activity.class, "onWindowFocusChanged",
                boolean.class), this, () -> {
            super.onWindowFocusChanged(hasFocus);
            return null;
        }, hasFocus);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return (Boolean) XposedModule.dispatch(XposedModule.method(Activity.class,
                "dispatchTouchEvent", MotionEvent.class), this, () -> super.dispatchTouchEvent(ev), ev);
    }
}
