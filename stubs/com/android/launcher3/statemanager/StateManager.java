/*
 * Stand-in for the stock launcher's state machine (it cannot be had here): goToState runs through
 * the framework stand-in's dispatch, and the state classes carry the simple names that the module
 * classifies. It is not part of the module.
 */
package com.android.launcher3.statemanager;

import io.github.libxposed.api.XposedModule;

/** Holds the launcher's current state. */
public class StateManager {

    /** A launcher state; the module tells them apart by simple class name. */
    public static class State {
    }

    public static final class NormalState extends State {
    }

    public static final class OverviewState extends State {
    }

    public static final class BackgroundAppState extends State {
    }

    private State mState = new NormalState();

    public State getState() {
        return mState;
    }

    public void goToState(State state, boolean animated) {
        XposedModule.dispatch(XposedModule.method(StateManager.class, "goToState",
                State.class, boolean.class), this, () -> {
            mState = state;
            return null;
        }, state, animated);
    }
}
