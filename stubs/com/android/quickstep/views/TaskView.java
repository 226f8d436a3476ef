/*
 * Stand-in for the stock launcher's recents card (it cannot be had here): a view whose mTask field
 * carries the card's component, and whose dispatchTouchEvent runs through the framework stand-in's
 * dispatch. It is not part of the module.
 */
package com.android.quickstep.views;

import android.content.ComponentName;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import io.github.libxposed.api.XposedModule;

/** One card in the recents list. */
public class TaskView extends View {

    /** The task a card shows. */
    public static final class Task {
        private final ComponentName mTopComponent;

        public Task(ComponentName topComponent) {
            mTopComponent = topComponent;
        }

        public ComponentName getTopComponent() {
            return mTopComponent;
        }
    }

    private final Task mTask;

    public TaskView(Context context, Task task) {
        super(context);
        mTask = task;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return (Boolean) XposedModule.dispatch(XposedModule.method(TaskView.class,
                "dispatchTouchEvent", MotionEvent.class), this, () -> super.dispatchTouchEvent(ev), ev);
    }
}
