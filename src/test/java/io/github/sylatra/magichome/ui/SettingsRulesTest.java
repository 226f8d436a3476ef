/*
 * Tests the settings-side rules under Robolectric. RowProvider takes over the settings authority
 * and serves one preset row, so TargetLauncher.refresh can be checked on how it parses each column
 * and what it falls back to. SettingsProvider's component and warm-authority lookups run against
 * packages installed in the test's package manager, and MemoryStats is checked when no system
 * service is available.
 */
package io.github.sylatra.magichome.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import io.github.sylatra.magichome.example.Harness;
import io.github.sylatra.magichome.feature.Constants;
import io.github.sylatra.magichome.feature.Logs;
import io.github.sylatra.magichome.feature.MemoryStats;
import io.github.sylatra.magichome.feature.SettingsContract;
import io.github.sylatra.magichome.feature.TargetLauncher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings-side rules: reading the provider row, resolving a target, memory text. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    /** Serves one given row in place of the settings provider. */
    public static class RowProvider extends ContentProvider {
        /**
         * Static and set by refresh before each read; its order must match the columns: package,
         * activity, warm, recents exit, debug log.
         */
        static String[] row;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String sort) {
            // Every query ignores its arguments and returns a new one-row cursor.
            MatrixCursor c = new MatrixCursor(new String[]{SettingsContract.COL_PKG, SettingsContract.COL_ACT,
                    SettingsContract.COL_WARM, SettingsContract.COL_RECENTS_EXIT, SettingsContract.COL_DEBUG_LOG});
            c.addRow(row);
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String sel, String[] selArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String sel, String[] selArgs) { return 0; }
    }

    private Application app;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        app = RuntimeEnvironment.getApplication();
        // Registered after reset, at the settings authority, so that TargetLauncher reads this
        // row.
        Robolectric.setupContentProvider(RowProvider.class, SettingsContract.AUTHORITY);
    }

    /**
     * Returns TargetLauncher.refresh's result, which is false for an empty package (see
     * unconfiguredTargetKeepsTheDefaults).
     */
    private boolean refresh(String... row) {
        RowProvider.row = row;
        return TargetLauncher.refresh(app);
    }

    @Test
    public void refreshNormalisesTheActivity() {
        // "com.b/.Main" resolves against its own package, so pkg becomes com.b and not the
        // column's com.a. An empty warm column gives a null URI, and "0"/"1" set the two flags.
        assertTrue(refresh("com.a", "com.b/.Main", "", "0", "1"));
        assertEquals("com.b", TargetLauncher.pkg());
        assertEquals("com.b.Main", TargetLauncher.activity());
        assertNull(TargetLauncher.warmParsedUri());
        assertFalse(TargetLauncher.recentsExitEnabled());
        assertTrue(Logs.isDebug());
        assertEquals(new ComponentName("com.b", "com.b.Main"), TargetLauncher.launchIntent().getComponent());

        assertTrue(refresh("com.a", ".Main", " w.auth ", "1", "0"));
        assertEquals("com.a.Main", TargetLauncher.activity());
        assertEquals(Uri.parse("content://w.auth"), TargetLauncher.warmParsedUri());
        assertTrue(TargetLauncher.recentsExitEnabled());
        assertFalse(Logs.isDebug());
    }

    @Test
    public void unconfiguredTargetKeepsTheDefaults() {
        // An empty package returns false and keeps the default package, activity and warm URI.
        assertFalse(refresh("", "", "", "0", "1"));
        assertEquals(Constants.DEFAULT_TARGET_PKG, TargetLauncher.pkg());
        assertEquals(Constants.DEFAULT_TARGET_ACT, TargetLauncher.activity());
        assertEquals(Uri.parse(Constants.DEFAULT_WARM_URI), TargetLauncher.warmParsedUri());
        assertFalse(TargetLauncher.recentsExitEnabled()); // the flags apply all the same
        assertTrue(Logs.isDebug());
    }

    /**
     * The name is "com.c.P" plus the authority's length, which keeps the two providers apart:
     * com.c.locked gives P12 and com.c.open gives P10.
     */
    private static ProviderInfo provider(String authority, String readPermission) {
        ProviderInfo p = new ProviderInfo();
        p.packageName = "com.c";
        p.name = "com.c.P" + authority.length();
        p.authority = authority;
        p.exported = true;
        p.readPermission = readPermission;
        return p;
    }

    @Test
    public void resolveFallsBackToTheLaunchActivity() {
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.c";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = "com.c";
        // Only the second provider has no read permission, and warmAuthority must pick it.
        pi.providers = new ProviderInfo[]{provider("com.c.locked", "com.c.READ"), provider("com.c.open", null)};
        shadowOf(app.getPackageManager()).installPackage(pi);
        ComponentName main = new ComponentName("com.c", "com.c.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // com.c has only a LAUNCHER filter and no HOME one, so the lookup falls back to its launch
        // activity; an unknown package gives null and an empty authority.
        assertEquals(main, SettingsProvider.resolveHomeComponent(app, "com.c"));
        assertEquals("com.c.open", SettingsProvider.warmAuthority(app, "com.c"));
        assertNull(SettingsProvider.resolveHomeComponent(app, "com.none"));
        assertEquals("", SettingsProvider.warmAuthority(app, "com.none"));
        // The default target package gets a fixed authority even though it is not installed here.
        assertEquals("com.teslacoilsw.launcher.api", SettingsProvider.warmAuthority(app, Constants.DEFAULT_TARGET_PKG));
    }

    @Test
    public void memoryTextWithoutMemoryInfo() {
        // Returns null for every system service, so MemoryStats must fall back to its fixed text.
        Context noService = new ContextWrapper(app) {
            @Override public Object getSystemService(String name) { return null; }
        };
        assertEquals("运存信息不可用", MemoryStats.text(noService));
    }
}
