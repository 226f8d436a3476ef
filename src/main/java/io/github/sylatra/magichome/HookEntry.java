/*
 * Installs this module's hooks into a launcher process through libxposed, once per process, when a
 * launcher package is loaded. Activity-wide hooks report resume, top-resumed, focus and touch
 * events, and launcher-specific hooks report state-machine transitions, quickstep gesture end
 * targets, gesture input and input-consumer creation. All of these flow to LauncherBridge or to
 * the shared SwipeTracker. Recents task-view touches go to RecentsTouchHandler, which may consume
 * them. Each installer looks up its target independently and logs a warning on failure, so one
 * missing class or method does not stop the others.
 */
package io.github.sylatra.magichome;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import io.github.sylatra.magichome.feature.Logs;
import io.github.sylatra.magichome.ui.LauncherBridge;
import io.github.sylatra.magichome.ui.RecentsTouchHandler;
import io.github.sylatra.magichome.ui.SwipeTracker;
import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * libxposed module entry: installs the MagicHome hooks into the launcher process.
 */
public class HookEntry extends XposedModule {

    /**
     * Tag for every log call made directly from this class; Logs.d messages are routed through the
     * sink installed in onModuleLoaded instead.
     */
    private static final String TAG = "MagicHome";

    /** Guards the per-process hooking so it runs only once. */
    private static volatile boolean sLauncherHooked = false;

    /**
     * One tracker per module instance. It receives both plain activity touches (hookTouchDispatch)
     * and the launcher's gesture-pipeline events (hookEdgeSwipe), so it can correlate the two
     * streams.
     */
    private final SwipeTracker mSwipeTracker = new SwipeTracker();

    @Override
    public void onModuleLoaded(@NonNull XposedModuleInterface.ModuleLoadedParam param) {
        // Route the module's own logging through the framework log.
        Logs.install((priority, tag, msg, tr) -> {
            // The overload with a throwable is used only when one is supplied, so plain messages
            // go through the three-argument form.
            if (tr != null) {
                log(priority, tag, msg, tr);
            } else {
                log(priority, tag, msg);
            }
        });
        // Records whether this load is in the system server and which process it is in, which
        // helps tell apart the loads that later reach onPackageLoaded.
        log(Log.INFO, TAG, "module loaded, systemServer=" + param.isSystemServer()
                + " process=" + param.getProcessName());
    }

    @Override
    public void onPackageLoaded(@NonNull XposedModuleInterface.PackageLoadedParam param) {
        String pkg = param.getPackageName();
        log(Log.INFO, TAG, "package loaded: " + pkg);
        // Catching Throwable keeps a failure while hooking one package from escaping the framework
        // callback; the package name is logged with the stack trace.
        try {
            // Only launcher packages get the hooks.
            if (LauncherBridge.isLauncherPkg(pkg)) {
                // The package's class loader is needed because the launcher classes (StateManager,
                // GestureState, task views) are resolved by name through it; the Activity hooks
                // use only framework classes.
                hookLauncherProcess(param.getDefaultClassLoader());
            }
        } catch (Throwable t) {
            log(Log.ERROR, TAG, "onPackageLoaded(" + pkg + ") failed", t);
        }
    }

    /**
     * Installs all process-global launcher hooks exactly once per process.
     */
    private void hookLauncherProcess(@NonNull ClassLoader classLoader) {
        // The flag is static and is set before any hook is installed, so a second launcher package
        // loaded into the same process returns here without hooking twice.
        if (sLauncherHooked) return;
        sLauncherHooked = true;
        // The four Activity-level hooks come first because they need no class loader; the three
        // after them resolve launcher classes, and each catches its own failures.
        hookTopResumed();
        hookResume();
        hookWindowFocus();
        hookTouchDispatch();
        hookLauncherStateMachine(classLoader);
        hookQuickstep(classLoader);
        hookRecentsLongPress(classLoader);
    }

    /** Forwards top-resumed changes (Activity.onTopResumedActivityChanged) to LauncherBridge. */
    private void hookTopResumed() {
        try {
            Method m = Activity.class.getDeclaredMethod("onTopResumedActivityChanged", boolean.class);
            // Hooking the Activity base method affects every activity in the process. The original
            // runs first, so LauncherBridge is told about the change only after the activity has
            // handled it.
            hook(m).setId("magichome-top-resumed").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object thiz = chain.getThisObject();
                    if (thiz instanceof Activity) {
                        Object arg = chain.getArg(0);
                        // Boolean.TRUE.equals turns a missing or null argument into false instead
                        // of throwing on unboxing.
                        LauncherBridge.onTopResumed((Activity) thiz, Boolean.TRUE.equals(arg));
                    }
                } catch (Throwable t) {
                    log(Log.ERROR, TAG, "topResumed handler failed", t);
                }
                return result;
            });
            log(Log.INFO, TAG, "hooked Activity.onTopResumedActivityChanged");
        } catch (Throwable t) {
            log(Log.WARN, TAG, "topResumed hook failed: " + t);
        }
    }

    /**
     * Reports resumes of the home activity to LauncherBridge; other activities are ignored.
     */
    private void hookResume() {
        try {
            Method m = Activity.class.getDeclaredMethod("onResume");
            hook(m).setId("magichome-resume").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object thiz = chain.getThisObject();
                    // Resumes of activities that are not the home activity pass through untouched;
                    // only the home one reaches onLauncherResumed.
                    if (thiz instanceof Activity && LauncherBridge.isHomeActivity((Activity) thiz)) {
                        LauncherBridge.onLauncherResumed((Activity) thiz);
                    }
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "resume handler failed: " + t);
                }
                return result;
            });
            log(Log.INFO, TAG, "hooked Activity.onResume");
        } catch (Throwable t) {
            log(Log.WARN, TAG, "resume hook failed: " + t);
        }
    }

    /** Tracks window focus changes. */
    private void hookWindowFocus() {
        try {
            Method m = Activity.class.getDeclaredMethod("onWindowFocusChanged", boolean.class);
            hook(m).setId("magichome-focus").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object result = chain.proceed();
                try {
                    Object thiz = chain.getThisObject();
                    if (thiz instanceof Activity) {
                        Object arg = chain.getArg(0);
                        LauncherBridge.onWindowFocusChanged((Activity) thiz, Boolean.TRUE.equals(arg));
                    }
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "focus handler failed: " + t);
                }
                return result;
            });
            log(Log.INFO, TAG, "hooked Activity.onWindowFocusChanged");
        } catch (Throwable t) {
            log(Log.WARN, TAG, "focus hook failed: " + t);
        }
    }

    /** Feeds activity touch events (Activity.dispatchTouchEvent) to the swipe tracker. */
    private void hookTouchDispatch() {
        try {
            Method m = Activity.class.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
            // The tracker sees each event before the activity dispatches it. The original result
            // is always returned unchanged, so tracking only observes and never consumes touches.
            hook(m).setId("magichome-touch").setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                try {
                    Object ev = chain.getArg(0);
                    Object thiz = chain.getThisObject();
                    if (ev instanceof MotionEvent && thiz instanceof Activity) {
                        mSwipeTracker.onActivityTouch((Activity) thiz, (MotionEvent) ev);
                    }
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "touch handler failed: " + t);
                }
                return chain.proceed();
            });
            log(Log.INFO, TAG, "hooked Activity.dispatchTouchEvent");
        } catch (Throwable t) {
            log(Log.WARN, TAG, "touch hook failed: " + t);
        }
    }

    /**
     * Hooks every goToState overload with parameters on the launcher's StateManager
     * and forwards the arguments to LauncherBridge.
     */
    private void hookLauncherStateMachine(@NonNull ClassLoader classLoader) {
        try {
            Class<?> stateManager = Class.forName(
                    "com.android.launcher3.statemanager.StateManager", false, classLoader);
            int hooked = 0;
            for (Method m : stateManager.getDeclaredMethods()) {
                // Only goToState overloads that take arguments are hooked, each one separately;
                // the hook id carries the parameter count.
                if (!"goToState".equals(m.getName()) || m.getParameterCount() == 0) continue;
                try {
                    hook(m).setId("magichome-state-" + m.getParameterCount())
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                        Object result = chain.proceed();
                        try {
                            // The whole argument array is passed as-is, so LauncherBridge must
                            // cope with the differing shapes of every hooked overload.
                            LauncherBridge.onStateChanged(chain.getArgs());
                        } catch (Throwable t) {
                            log(Log.ERROR, TAG, "state handler failed", t);
                        }
                        return result;
                    });
                    // Counts only overloads that were hooked successfully; the total is logged so
                    // a zero shows that no overload matched.
                    hooked++;
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "hook goToState failed: " + t);
                }
            }
            log(Log.INFO, TAG, "state machine hooks installed: " + hooked);
        } catch (Throwable t) {
            log(Log.WARN, TAG, "StateManager not hookable: " + t);
        }
    }

    /**
     * Installs the quickstep gesture hooks; all of them need the GestureEndTarget class.
     */
    private void hookQuickstep(@NonNull ClassLoader classLoader) {
        // Every quickstep hook below is skipped when this class cannot be loaded, including
        // hookEdgeSwipe, which does not itself take endTarget.
        final Class<?> endTarget;
        try {
            endTarget = Class.forName(
                    "com.android.quickstep.GestureState$GestureEndTarget", false, classLoader);
        } catch (Throwable t) {
            log(Log.WARN, TAG, "GestureEndTarget missing, no gesture gating: " + t);
            return;
        }
        // setEndTarget is tried with one argument and again with an extra boolean; whichever
        // overload is absent only logs a warning.
        armGestureHook(classLoader, endTarget, new Class<?>[]{endTarget});
        armGestureHook(classLoader, endTarget, new Class<?>[]{endTarget, boolean.class});
        hookEdgeSwipe(classLoader);
        hookGesturePrewarm(classLoader, endTarget);
    }

    /** Arms the home gesture when the end target is HOME, disarms it for any other target. */
    private void armGestureHook(@NonNull ClassLoader classLoader, Class<?> endTarget,
                                @NonNull Class<?>[] paramTypes) {
        try {
            Class<?> gestureState = Class.forName(
                    "com.android.quickstep.GestureState", false, classLoader);
            Method m = gestureState.getDeclaredMethod("setEndTarget", paramTypes);
            hook(m).setId("magichome-home-gesture-" + paramTypes.length)
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                Object v = chain.getArg(0);
                // The argument is compared by its string form. A HOME target arms the gesture; any
                // other value, including null (rendered as "null"), disarms it.
                String target = v == null ? "null" : String.valueOf(v);
                boolean home = "HOME".equals(target);
                if (home) {
                    LauncherBridge.armHomeGesture();
                } else {
                    LauncherBridge.disarmHomeGesture();
                }
                Logs.d("gesture end target=" + target
                        + (home ? " -> armed" : " -> disarmed"));
                // Arming or disarming happens before the original setEndTarget runs. Unlike the
                // other handlers, this one has no local catch, so a throw here is left to the
                // protective exception mode.
                return chain.proceed();
            });
        } catch (Throwable t) {
            log(Log.WARN, TAG, "arm hook failed (" + paramTypes.length + "): " + t);
        }
    }

    /**
     * Feeds gesture-pipeline motion events to the swipe tracker.
     */
    private void hookEdgeSwipe(@NonNull ClassLoader classLoader) {
        try {
            Class<?> tim = Class.forName(
                    "com.hihonor.android.launcher.quickstep.TouchInterationManager",
                    false, classLoader);
            // processGestureInputEvent receives the launcher's gesture-pipeline motion events,
            // which are fed to the tracker separately from plain activity touches.
            Method m = tim.getDeclaredMethod("processGestureInputEvent", MotionEvent.class);
            hook(m).setId("magichome-edge-swipe")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                try {
                    Object ev = chain.getArg(0);
                    if (ev instanceof MotionEvent) {
                        mSwipeTracker.onGesturePipeline((MotionEvent) ev);
                    }
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "edge swipe handler failed: " + t);
                }
                return chain.proceed();
            });
            log(Log.INFO, TAG, "edge swipe hook installed");
        } catch (Throwable t) {
            log(Log.WARN, TAG, "edge swipe hook failed: " + t);
        }
    }

    /**
     * Starts a warm-up when the other-activity input consumer is created for a gesture.
     */
    private void hookGesturePrewarm(@NonNull ClassLoader classLoader, Class<?> endTarget) {
        try {
            Class<?> tim = Class.forName(
                    "com.hihonor.android.launcher.quickstep.TouchInterationManager",
                    false, classLoader);
            Method m = tim.getDeclaredMethod(
                    "createOtherActivityInputConsumer", endTarget, MotionEvent.class);
            hook(m).setId("magichome-gesture-prewarm")
                    .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                try {
                    // The warm-up is posted with the reason "gesture" before the original creates
                    // the input consumer.
                    LauncherBridge.postWarm("gesture");
                } catch (Throwable t) {
                    log(Log.WARN, TAG, "gesture prewarm failed: " + t);
                }
                return chain.proceed();
            });
            log(Log.INFO, TAG, "gesture prewarm hook installed");
        } catch (Throwable t) {
            log(Log.WARN, TAG, "gesture prewarm hook failed: " + t);
        }
    }

    /**
     * Hands recents card touches to RecentsTouchHandler; a consumed touch returns true.
     * Hooks the first candidate class that declares dispatchTouchEvent.
     */
    private void hookRecentsLongPress(@NonNull ClassLoader classLoader) {
        // Candidates are tried in order. A class that is missing or fails to hook is logged and
        // the next one is tried, and a class that does not itself declare dispatchTouchEvent is
        // skipped silently.
        String[] candidates = {
                "com.android.quickstep.views.TaskView",
                "com.android.quickstep.views.BaseTaskView",
        };
        for (String name : candidates) {
            try {
                Class<?> viewClass = Class.forName(name, false, classLoader);
                Method m;
                try {
                    m = viewClass.getDeclaredMethod("dispatchTouchEvent", MotionEvent.class);
                } catch (NoSuchMethodException ns) {
                    continue;
                }
                // The hook id includes the simple class name, so it shows which candidate was
                // hooked.
                hook(m).setId("magichome-longpress-" + viewClass.getSimpleName())
                        .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE).intercept(chain -> {
                    try {
                        Object thiz = chain.getThisObject();
                        Object ev = chain.getArg(0);
                        if (thiz instanceof View && ev instanceof MotionEvent) {
                            // mTask is read reflectively up the class chain and may be null if no
                            // class declares it or it cannot be read; the handler receives it
                            // either way.
                            Object task = fieldValueOf(thiz, "mTask");
                            if (RecentsTouchHandler.handleTouch((View) thiz, (MotionEvent) ev, task)) {
                                // Returning TRUE without calling proceed skips the view's own
                                // dispatch entirely and reports the touch as consumed.
                                return Boolean.TRUE;
                            }
                        }
                    } catch (Throwable t) {
                        log(Log.WARN, TAG, "longpress handler failed: " + t);
                    }
                    return chain.proceed();
                });
                log(Log.INFO, TAG, "recents long-press hook installed on " + name);
                // Stops after the first successful hook, so at most one candidate class is ever
                // hooked.
                return;
            } catch (Throwable t) {
                log(Log.WARN, TAG, "recents long-press hook failed on " + name + ": " + t);
            }
        }
    }

    /** Read a declared (possibly private, possibly inherited) field by walking the superclass chain. */
    @SuppressWarnings("SameParameterValue")
    private static Object fieldValueOf(Object target, String name) {
        // Walks from the runtime class upward, stopping before Object; a null target skips the
        // loop and yields null.
        for (Class<?> c = target == null ? null : target.getClass();
             c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                // The first class in the chain that declares the name wins, so a subclass field
                // hides a same-named superclass field.
                return f.get(target);
            } catch (NoSuchFieldException ignored) {
                // walk up
            } catch (Throwable t) {
                // Any failure other than a missing field, such as refused access, ends the search
                // with null rather than trying further superclasses.
                return null;
            }
        }
        return null;
    }
}
