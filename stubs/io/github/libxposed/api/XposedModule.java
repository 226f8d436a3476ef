/*
 * Stand-in for the libxposed framework (API 100/101), which no registry serves. It does a hook's
 * real work: hook(method)...intercept(hooker) records the hooker for that method, and dispatch runs
 * one call of the method through its hookers down to the original. The log goes to
 * android.util.Log and to standard output. It is not part of the module.
 */
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Base class of a module; the framework creates the subclass named in java_init.list. */
public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private static final String TAG = "LSPosed-Bridge";

    /** The body of a hooked method, run when the last hooker proceeds. */
    public interface Original {
        Object call() throws Throwable;
    }

    private static final class Hook {
        final XposedModule owner;
        final String id;
        final ExceptionMode mode;
        final Hooker hooker;

        Hook(XposedModule owner, String id, ExceptionMode mode, Hooker hooker) {
            this.owner = owner;
            this.id = id;
            this.mode = mode;
            this.hooker = hooker;
        }
    }

    private static final Map<Method, List<Hook>> HOOKS = new ConcurrentHashMap<>();

    public XposedModule() {
    }

    @Override
    public HookBuilder hook(Method method) {
        return new HookBuilder() {
            private String mId = method.getName();
            private ExceptionMode mMode = ExceptionMode.DEFAULT;

            @Override
            public HookBuilder setId(String id) {
                mId = id;
                return this;
            }

            @Override
            public HookBuilder setExceptionMode(ExceptionMode mode) {
                mMode = mode;
                return this;
            }

            @Override
            public void intercept(Hooker hooker) {
                HOOKS.computeIfAbsent(method, m -> new ArrayList<>())
                        .add(new Hook(XposedModule.this, mId, mMode, hooker));
            }
        };
    }

    @Override
    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
        System.out.println("VDIWEA".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + msg);
    }

    @Override
    public void log(int priority, String tag, String msg, Throwable tr) {
        log(priority, tag, msg + "\n" + Log.getStackTraceString(tr));
    }

    /** The method of the given class, for dispatch. */
    public static Method method(Class<?> declaring, String name, Class<?>... parameterTypes) {
        try {
            return declaring.getDeclaredMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs one call of method on thiz through its hookers, the first hooked outermost. */
    public static Object dispatch(Method method, Object thiz, Original original, Object... args) {
        List<Hook> hooks = HOOKS.getOrDefault(method, Collections.emptyList());
        try {
            return new CallChain(hooks, 0, thiz, Arrays.asList(args), original).proceed();
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /** Forgets every hook, as a new process would. */
    public static void clearHooks() {
        HOOKS.clear();
    }

    private static final class CallChain implements Chain {
        private final List<Hook> mHooks;
        private final int mIndex;
        private final Object mThis;
        private final List<Object> mArgs;
        private final Original mOriginal;
        private boolean mProceeded;
        private Object mResult;
        private Throwable mThrown;

        CallChain(List<Hook> hooks, int index, Object thiz, List<Object> args, Original original) {
            mHooks = hooks;
            mIndex = index;
            mThis = thiz;
            mArgs = args;
            mOriginal = original;
        }

        @Override
        public Object proceed() throws Throwable {
            mProceeded = true;
            try {
                mResult = run();
                return mResult;
            } catch (Throwable t) {
                mThrown = t;
                throw t;
            }
        }

        private Object run() throws Throwable {
            if (mIndex >= mHooks.size()) return mOriginal.call();
            Hook hook = mHooks.get(mIndex);
            CallChain next = new CallChain(mHooks, mIndex + 1, mThis, mArgs, mOriginal);
            try {
                return hook.hooker.intercept(next);
            } catch (Throwable t) {
                // What the rest of the chain threw is not the hooker's own throw.
                if (hook.mode != ExceptionMode.PROTECTIVE || t == next.mThrown) throw t;
                hook.owner.log(Log.ERROR, TAG, "hook " + hook.id + " threw", t);
                return next.mProceeded ? next.mResult : next.proceed();
            }
        }

        @Override
        public Object getThisObject() {
            return mThis;
        }

        @Override
        public Object getArg(int index) {
            return mArgs.get(index);
        }

        @Override
        public List<Object> getArgs() {
            return mArgs;
        }
    }
}
