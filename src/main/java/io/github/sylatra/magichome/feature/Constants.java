/*
 * Holds the log tag, the default target launcher component and warm URI, and the stock launcher
 * package list. TargetLauncher seeds its cached fields from these defaults, and Logs tags every
 * line with TAG.
 */
package io.github.sylatra.magichome.feature;

/**
 * Shared non-UI constants.
 *
 * The target launcher is read at runtime via {@link TargetLauncher}; these values are its
 * initial defaults.
 */
public final class Constants {

    public static final String TAG = "MagicHome";

    /** Default target launcher, used until {@link TargetLauncher} has been refreshed. */
    public static final String DEFAULT_TARGET_PKG = "com.teslacoilsw.launcher";
    /**
     * Fully qualified class name inside DEFAULT_TARGET_PKG, the same form TargetLauncher.refresh
     * produces when it normalizes a configured activity.
     */
    public static final String DEFAULT_TARGET_ACT = "com.teslacoilsw.launcher.NovaLauncher";

    /** Default target launcher's warm-mode ContentProvider URI. */
    public static final String DEFAULT_WARM_URI = "content://com.teslacoilsw.launcher.api";

    /** Stock launcher packages. */
    public static final String[] LAUNCHER_PKGS = {
            "com.hihonor.android.launcher",
            "com.hihonor.hnofficelauncher"
    };

    private Constants() {}
}
