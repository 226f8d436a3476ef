/*
 * Stand-in for the libxposed framework (API 100/101), which no registry serves: only the members
 * that this module calls. It is not part of the module; the real framework provides these types.
 */
package io.github.libxposed.api;

import java.lang.reflect.Method;
import java.util.List;

/** What the framework offers a module: hooking methods and writing to the framework log. */
public interface XposedInterface {

    /** How a hooker's own throw is treated. */
    enum ExceptionMode {
        /** The throw reaches the caller of the hooked method. */
        DEFAULT,
        /** The throw is logged, and the original's result is used. */
        PROTECTIVE
    }

    /** One call of a hooked method, as a hooker sees it. */
    interface Chain {
        /** Runs the next hooker, or the original method after the last one. */
        Object proceed() throws Throwable;

        Object getThisObject();

        Object getArg(int index);

        List<Object> getArgs();
    }

    /** Code that runs around every call of a hooked method. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** Builds one hook on one method. */
    interface HookBuilder {
        HookBuilder setId(String id);

        HookBuilder setExceptionMode(ExceptionMode mode);

        /** Records the hooker; it runs from then on for every call of the method. */
        void intercept(Hooker hooker);
    }

    HookBuilder hook(Method method);

    void log(int priority, String tag, String msg);

    void log(int priority, String tag, String msg, Throwable tr);
}
