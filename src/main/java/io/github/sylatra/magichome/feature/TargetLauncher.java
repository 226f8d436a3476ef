/*
 * Keeps a process-wide copy of the target launcher component, warm URI and recents-exit flag,
 * starting from the Constants defaults. refreshIfStale gates refresh on a 5 s uptime TTL. refresh
 * reads the provider's first row, also pushes the debug flag into Logs, and normalizes the
 * activity name. launchIntent and warmParsedUri build their results from the cached values.
 */
package io.github.sylatra.magichome.feature;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

/**
 * Resolves the user-configured target launcher at runtime from the settings ContentProvider
 * ({@link SettingsContract#TARGET_URI}). Values are cached in static volatile fields and
 * re-read at most every {@link #TTL_MS} through {@link #refreshIfStale}.
 */
public final class TargetLauncher {

    private static final long TTL_MS = 5_000L;

    private static volatile String sPkg = Constants.DEFAULT_TARGET_PKG;
    private static volatile String sAct = Constants.DEFAULT_TARGET_ACT;
    private static volatile String sWarmUri = Constants.DEFAULT_WARM_URI;
    private static volatile long sLoadedAt = 0L;
    private static volatile boolean sRecentsExit = true;

    private TargetLauncher() {}

    public static String pkg() { return sPkg; }
    public static String activity() { return sAct; }
    public static String warmUri() { return sWarmUri; }
    public static boolean recentsExitEnabled() { return sRecentsExit; }

    /** Refreshes from the ContentProvider if never loaded or the cache is older than the TTL. */
    public static void refreshIfStale(Context c) {
        long now = SystemClock.uptimeMillis();
        // sLoadedAt 0 means never loaded. Example: loaded at 10000 ms, a call at 14999 does
        // nothing and one at 15000 refreshes.
        if (sLoadedAt == 0L || now - sLoadedAt >= TTL_MS) refresh(c);
    }

    /**
     * Reads the settings from the ContentProvider. Returns true if a target launcher is configured;
     * otherwise the current target stays unchanged.
     */
    public static boolean refresh(Context c) {
        if (c == null) return false;
        // Stamped before the query, so a failed or empty query still counts as a load and the next
        // attempt waits a full TTL.
        sLoadedAt = SystemClock.uptimeMillis();
        String p = null;
        String a = null;
        String warm = null;
        String recentsExit = null;
        String debug = null;
        Cursor cu = null;
        try {
            cu = c.getContentResolver().query(SettingsContract.TARGET_URI, null, null, null, null);
            // Only the first row is read. An absent column leaves that value null, which keeps the
            // previous setting.
            if (cu != null && cu.moveToFirst()) {
                int ip = cu.getColumnIndex(SettingsContract.COL_PKG);
                int ia = cu.getColumnIndex(SettingsContract.COL_ACT);
                int iw = cu.getColumnIndex(SettingsContract.COL_WARM);
                int ir = cu.getColumnIndex(SettingsContract.COL_RECENTS_EXIT);
                int id = cu.getColumnIndex(SettingsContract.COL_DEBUG_LOG);
                p = ip >= 0 ? cu.getString(ip) : null;
                a = ia >= 0 ? cu.getString(ia) : null;
                warm = iw >= 0 ? cu.getString(iw) : null;
                recentsExit = ir >= 0 ? cu.getString(ir) : null;
                debug = id >= 0 ? cu.getString(id) : null;
            }
        } catch (Throwable t) {
            Logs.w("read target settings failed: " + t);
        } finally {
            // Close failures are ignored so they cannot hide the values already read.
            if (cu != null) try { cu.close(); } catch (Throwable ignored) {}
        }
        if (recentsExit != null) {
            // Any value other than "0" after trimming enables the flag, for example "1" or "true".
            sRecentsExit = !"0".equals(recentsExit.trim());
        }
        if (debug != null) {
            Logs.setDebug(!"0".equals(debug.trim()));
        }
        // The recents-exit and debug flags were already applied above. Only the package, activity
        // and warm URI keep their previous values here.
        if (p == null || p.trim().isEmpty() || a == null || a.trim().isEmpty()) {
            Logs.i("target launcher not configured, using " + Constants.DEFAULT_TARGET_PKG);
            return false;
        }
        // Normalize 'com.pkg/.Cls' -> 'com.pkg/com.pkg.Cls'.
        int slash = a.indexOf('/');
        // A slash at index 0 gives no package part, and the whole string is used as the class.
        String pkgFromAct = slash > 0 ? a.substring(0, slash) : null;
        String resolvedPkg = pkgFromAct != null ? pkgFromAct : p;
        String clsPart = slash > 0 ? a.substring(slash + 1) : a;
        // Example: p "com.a" with a "com.b/.Main" gives pkg "com.b" and act "com.b.Main". With a
        // ".Main" the result is "com.a.Main". A package inside the activity string wins over p.
        if (clsPart.startsWith(".")) clsPart = resolvedPkg + clsPart;
        sPkg = resolvedPkg.trim();
        sAct = clsPart.trim();
        if (warm == null || warm.trim().isEmpty()) {
            // An empty warm authority clears the default URI, so warmParsedUri then returns null.
            sWarmUri = "";
        } else {
            sWarmUri = "content://" + warm.trim();
        }
        Logs.i("target launcher = " + sPkg + "/" + sAct
                + (sWarmUri.isEmpty() ? "" : " warm=" + sWarmUri));
        return true;
    }

    /** A pre-built launch Intent for the configured target. Null if not configured. */
    public static android.content.Intent launchIntent() {
        String act = sAct;
        if (act == null || act.isEmpty()) return null;
        android.content.Intent i = new android.content.Intent(Intent.ACTION_MAIN);
        i.setComponent(new ComponentName(sPkg, act));
        // NEW_TASK lets the start come from a non-activity Context. EXCLUDE_FROM_RECENTS keeps the
        // launched task out of the Recents list.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return i;
    }

    public static Uri warmParsedUri() {
        String warm = sWarmUri;
        // Parses on each call and returns null when no warm URI is set.
        return (warm == null || warm.isEmpty()) ? null : Uri.parse(warm);
    }
}
