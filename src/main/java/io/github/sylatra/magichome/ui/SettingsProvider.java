/*
 * Serves a one-row, read-only snapshot of the stored settings for every query, whatever the URI,
 * projection or selection. query reads the target package and two flags from the private
 * preferences file. When a package is set, it resolves that package's HOME or launch activity
 * through resolveHomeComponent and a provider authority through warmAuthority. Flags come back as
 * the strings "1" or "0", and unresolved values come back as empty strings. Insert, update and
 * delete change nothing, so the preferences must be written by other code.
 */
package io.github.sylatra.magichome.ui;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class SettingsProvider extends ContentProvider {
    /**
     * Both preference reads in query use this file name, so a writer must use the same name or
     * query falls back to defaults.
     */
    private static final String PREFS = "magichome";

    private static final String KEY_TARGET = "target_pkg";
    private static final String KEY_RECENTS_EXIT = "recents_exit";
    private static final String KEY_DEBUG_LOG = "debug_log";

    private static final String COL_PKG = "target_pkg";
    private static final String COL_ACT = "target_act";
    private static final String COL_WARM = "warm_authority";
    private static final String COL_RECENTS_EXIT = "recents_exit";
    private static final String COL_DEBUG_LOG = "debug_log";

    /**
     * DEFAULT_PKG only short-circuits warmAuthority; it is not used as a fallback target when no
     * package is saved.
     */
    private static final String DEFAULT_PKG = "com.teslacoilsw.launcher";
    private static final String DEFAULT_WARM_AUTHORITY = "com.teslacoilsw.launcher.api";

    @Override
    public boolean onCreate() {
        // No setup is needed here because every query reads the preferences afresh.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
        Context ctx = getContext();
        String pkg = "";
        if (ctx != null) {
            String saved = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TARGET, "");
            // The value is trimmed, so a package made only of spaces counts as unset and skips
            // resolution below.
            if (saved != null) pkg = saved.trim();
        }

        // resolve activity HOME launcher target
        String act = "";
        String warmAuthority = "";
        // With no package, or with no context, act and warmAuthority stay "", so readers see empty
        // strings rather than nulls.
        if (!pkg.isEmpty() && ctx != null) {
            ComponentName cn = resolveHomeComponent(ctx, pkg);
            // If both resolution paths fail, act stays "".
            if (cn != null) act = cn.flattenToString();
            warmAuthority = warmAuthority(ctx, pkg);
        }

        // These defaults match the getBoolean fallbacks, so a null context and an absent key give
        // the same values.
        boolean recentsExit = true;
        boolean debugLog = false;
        if (ctx != null) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            recentsExit = prefs.getBoolean(KEY_RECENTS_EXIT, true);
            debugLog = prefs.getBoolean(KEY_DEBUG_LOG, false);
        }

        MatrixCursor cursor = new MatrixCursor(new String[]{COL_PKG, COL_ACT, COL_WARM, COL_RECENTS_EXIT, COL_DEBUG_LOG});
        // The row order follows the column array; for example, pkg "a.b" with nothing resolved and
        // default flags gives {"a.b", "", "", "1", "0"}.
        cursor.addRow(new Object[]{pkg, act, warmAuthority, recentsExit ? "1" : "0", debugLog ? "1" : "0"});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String sel, String[] selArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] selArgs) {
        return 0;
    }

    /**
     * Returns null when neither intent yields a component; an exception in either step is
     * swallowed and the next step runs.
     */
    static ComponentName resolveHomeComponent(Context ctx, String pkg) {
        PackageManager pm = ctx.getPackageManager();
        // 1) Prefer the HOME activity owned by the launcher package.
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setPackage(pkg);
            // setPackage limits resolution to pkg, so another package's HOME activity is never
            // returned.
            ResolveInfo ri = pm.resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
            if (ri != null && ri.activityInfo != null) {
                return new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
            }
        } catch (Throwable ignored) {}
        // 2) Fallback: launcher intent apa adanya.
        try {
            Intent li = pm.getLaunchIntentForPackage(pkg);
            if (li != null && li.getComponent() != null) return li.getComponent();
        } catch (Throwable ignored) {}
        return null;
    }

    // Authority of the first exported provider without read/write permission, known default for DEFAULT_PKG.
    static String warmAuthority(Context ctx, String pkg) {
        // This check runs before any PackageManager lookup, so the known authority is returned
        // even if the package is not installed.
        if (DEFAULT_PKG.equals(pkg)) return DEFAULT_WARM_AUTHORITY;
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PROVIDERS);
            if (pi.providers != null) {
                for (ProviderInfo prov : pi.providers) {
                    // Providers are scanned in the order PackageManager reports them, and ones
                    // with a null or empty authority are skipped; if none qualify or the lookup
                    // throws, "" is returned.
                    if (prov.exported && prov.readPermission == null && prov.writePermission == null) {
                        if (prov.authority != null && !prov.authority.isEmpty()) return prov.authority;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return "";
    }
}
