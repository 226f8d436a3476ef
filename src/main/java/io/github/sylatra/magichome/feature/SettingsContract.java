/*
 * Names shared by the settings side and the hooks: the preferences file and keys, the provider
 * authority and target URI, and the column names that TargetLauncher.refresh reads from the first
 * row.
 */
package io.github.sylatra.magichome.feature;

import android.net.Uri;

/** Cross-process settings contract. */
public final class SettingsContract {

    public static final String PREFS = "magichome";
    public static final String KEY_TARGET = "target_pkg";
    public static final String KEY_RECENTS_EXIT = "recents_exit";
    public static final String KEY_DEBUG_LOG = "debug_log";

    public static final String AUTHORITY = "io.github.sylatra.magichome.settings";
    public static final Uri TARGET_URI = Uri.parse("content://" + AUTHORITY + "/target");
    public static final String COL_PKG = "target_pkg";
    public static final String COL_ACT = "target_act";
    public static final String COL_WARM = "warm_authority";
    public static final String COL_RECENTS_EXIT = "recents_exit";
    public static final String COL_DEBUG_LOG = "debug_log";

    private SettingsContract() {}
}
