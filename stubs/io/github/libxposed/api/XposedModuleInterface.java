/*
 * Stand-in for the libxposed framework (API 100/101): the callbacks a module receives and their
 * parameters. It is not part of the module; the real framework provides these types.
 */
package io.github.libxposed.api;

/** The framework's callbacks into a module. */
public interface XposedModuleInterface {

    /** The process that the module was loaded into. */
    interface ModuleLoadedParam {
        boolean isSystemServer();

        String getProcessName();
    }

    /** A package that was loaded into the process. */
    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageLoaded(PackageLoadedParam param) {
    }
}
