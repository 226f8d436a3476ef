/*
 * Classifies launcher state strings by case-sensitive substring, and null is never any state. One
 * string can satisfy more than one predicate, so callers decide which to test first.
 */
package io.github.sylatra.magichome.feature;

/**
 * Plain launcher-state classification shared by feature policy and live hooks.
 */
public final class LauncherState {

    private LauncherState() {}

    public static boolean isOverview(String state) {
        return state != null && (state.contains("Overview") || state.contains("Recents"));
    }

    public static boolean isHome(String state) {
        // The equalsIgnoreCase test adds an exact "normal" in any case, such as "NORMAL", which
        // contains("Normal") would miss.
        return state != null
                && (state.contains("Normal") || state.contains("Home") || "NORMAL".equalsIgnoreCase(state));
    }

    public static boolean isBackground(String state) {
        return state != null && state.contains("Background");
    }
}
