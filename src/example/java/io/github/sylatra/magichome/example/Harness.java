/*
 * The framework's and the stock launcher's part of the start, under Robolectric: loads the module
 * the way the framework does, installs the target home stand-in in the package manager and starts
 * the launcher stand-in's home activity. Shared by StartExample and the tests.
 */
package io.github.sylatra.magichome.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import com.hihonor.android.launcher.Launcher;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;
import io.github.sylatra.magichome.feature.Constants;

import org.example.targethome.TargetHomeActivity;
import org.example.targethome.TargetWarmProvider;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Harness {

    public static final String LAUNCHER_PKG = Constants.LAUNCHER_PKGS[0];
    public static final String TARGET_PKG = "org.example.targethome";
    public static final ComponentName TARGET_HOME =
            new ComponentName(TARGET_PKG, TargetHomeActivity.class.getName());

    /** Classes whose static fields live as long as the process; reset puts them back. */
    private static final String[] STATEFUL = {
            "io.github.sylatra.magichome.HookEntry",
            "io.github.sylatra.magichome.feature.Logs",
            "io.github.sylatra.magichome.feature.TargetLauncher",
            "io.github.sylatra.magichome.ui.LauncherBridge",
            "io.github.sylatra.magichome.ui.OverviewOverlay",
            "io.github.sylatra.magichome.ui.RecentsTouchHandler",
    };
    private static final Map<Field, Object> INITIAL = new HashMap<>();

    private Harness() {
    }

    /** Starts as a new launcher process would: no hooks, and the module's statics as loaded. */
    public static void reset() throws Exception {
        XposedModule.clearHooks();
        for (String name : STATEFUL) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                if (INITIAL.containsKey(f)) f.set(null, INITIAL.get(f));
                else INITIAL.put(f, f.get(null));
            }
        }
    }

    /** As the framework: creates the class named in java_init.list and calls its callbacks. */
    public static XposedModule loadModule(String... packages) throws Exception {
        String name;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(Harness.class.getClassLoader()
                .getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            name = r.readLine().trim();
        }
        XposedModule module = (XposedModule) Class.forName(name).getDeclaredConstructor().newInstance();
        module.onModuleLoaded(new XposedModuleInterface.ModuleLoadedParam() {
            @Override public boolean isSystemServer() { return false; }
            @Override public String getProcessName() { return LAUNCHER_PKG; }
        });
        for (String pkg : packages) {
            module.onPackageLoaded(new XposedModuleInterface.PackageLoadedParam() {
                @Override public String getPackageName() { return pkg; }
                @Override public ClassLoader getDefaultClassLoader() { return Launcher.class.getClassLoader(); }
            });
        }
        return module;
    }

    /** Installs the target home app: a MAIN/HOME activity and an exported provider. */
    public static void installTargetHome() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pi = new PackageInfo();
        pi.packageName = TARGET_PKG;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = TARGET_PKG;
        ProviderInfo warm = new ProviderInfo();
        warm.packageName = TARGET_PKG;
        warm.name = TargetWarmProvider.class.getName();
        warm.authority = TargetWarmProvider.AUTHORITY;
        warm.exported = true;
        warm.applicationInfo = pi.applicationInfo;
        pi.providers = new ProviderInfo[]{warm};
        shadowOf(app.getPackageManager()).installPackage(pi);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(TARGET_HOME).nonLocalizedLabel = "Target Home";
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(TARGET_HOME, filter);
        Robolectric.setupContentProvider(TargetWarmProvider.class, TargetWarmProvider.AUTHORITY);
    }

    /** Starts the stock launcher's home activity with MAIN + HOME: resumed, focused and on top. */
    public static ActivityController<Launcher> startLauncher() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setComponent(new ComponentName(LAUNCHER_PKG, Launcher.class.getName()));
        return Robolectric.buildActivity(Launcher.class, intent)
                .create().start().resume().visible().windowFocusChanged(true).topActivityResumed(true);
    }
}
