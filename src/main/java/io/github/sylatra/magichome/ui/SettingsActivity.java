/*
 * Builds, entirely in code, a screen for choosing the home app package to switch to, plus two
 * switches, all stored in the private "magichome" preferences. The switches write recents_exit and
 * debug_log as soon as they change, while target_pkg is written only by save, after the typed
 * package passes SettingsProvider.resolveHomeComponent. installedHomes fills a list of
 * home-category activities whose buttons only copy a package into the input field; nothing is
 * stored until the save button is pressed, which also closes the screen.
 */
package io.github.sylatra.magichome.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 模块设置页：配置上滑后要进入的第三方桌面包名。
 * 输入下方列出本机安装的所有桌面应用，点选或手动输入后“保存并生效”。
 */
public class SettingsActivity extends Activity {

    /**
     * Holds the package being edited; filled by the list buttons and read by save.
     */
    private EditText mInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int pad = dp(20);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(this);
        title.setText("MagicHome · 目标桌面");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        title.setTextColor(Color.BLACK);
        root.addView(title);

        TextView hint = new TextView(this);
        hint.setText("首次使用请指定「上滑后要进入的第三方桌面」的包名。\n"
                + "从下面列表点选，或手动输入包名后保存；保存后立即生效，无需重启。");
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        hint.setTextColor(Color.DKGRAY);
        hint.setPadding(0, dp(8), 0, dp(12));
        root.addView(hint);

        mInput = new EditText(this);
        mInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        mInput.setSingleLine(true);
        mInput.setHint("com.teslacoilsw.launcher");
        SharedPreferences prefs = getSharedPreferences("magichome", MODE_PRIVATE);
        // Same file and key that save writes, so reopening the screen shows the last saved
        // package, or an empty field if none.
        mInput.setText(prefs.getString("target_pkg", ""));
        root.addView(mInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        Button save = new Button(this);
        save.setText("保存并生效");
        save.setOnClickListener(v -> save());
        root.addView(save);

        TextView recentsTitle = new TextView(this);
        recentsTitle.setText("最近任务");
        recentsTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        recentsTitle.setPadding(0, dp(18), 0, dp(4));
        root.addView(recentsTitle);

        Switch recentsExit = new Switch(this);
        recentsExit.setText("最近任务点空白 / 再上滑一次 / 按返回退出应用，也进入目标桌面");
        recentsExit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Defaults to on when the key has never been written; each toggle is stored at once with
        // apply, without the save button.
        recentsExit.setChecked(prefs.getBoolean("recents_exit", true));
        recentsExit.setOnCheckedChangeListener((b, on) ->
                prefs.edit().putBoolean("recents_exit", on).apply());
        root.addView(recentsExit);

        TextView recentsHint = new TextView(this);
        recentsHint.setText("关闭后：在最近任务里点空白、再上滑，或从应用按返回退出，都仍回到系统桌面。");
        recentsHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        recentsHint.setTextColor(Color.DKGRAY);
        recentsHint.setPadding(0, 0, 0, dp(4));
        root.addView(recentsHint);

        TextView speedHint = new TextView(this);
        speedHint.setText("响应速度：荣耀的转场动画会拖慢本模块，打开「设置 → 无障碍 → 关闭动画」会更快。");
        speedHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        speedHint.setTextColor(0xFF9A5B00);
        speedHint.setPadding(0, dp(16), 0, dp(4));
        root.addView(speedHint);

        TextView listTitle = new TextView(this);
        listTitle.setText("本机已安装的桌面：");
        listTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        listTitle.setPadding(0, dp(16), 0, dp(6));
        root.addView(listTitle);

        ScrollView scroll = new ScrollView(this);
        LinearLayout listBox = new LinearLayout(this);
        listBox.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(listBox);
        // Height 0 with weight 1 gives the scroll view only the height left after the fixed rows,
        // so a long launcher list scrolls instead of pushing the debug rows off screen.
        root.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        Map<String, String> launchers = installedHomes();
        // An empty map also results when the package query throws, since installedHomes swallows
        // the error.
        if (launchers.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("（没查到桌面应用，请手动输入包名）");
            empty.setTextColor(Color.GRAY);
            listBox.addView(empty);
        } else {
            for (final Map.Entry<String, String> e : launchers.entrySet()) {
                final String pkg = e.getKey();
                Button b = new Button(this);
                // Keeps labels and package names in their real case, which the default button
                // style may capitalize.
                b.setAllCaps(false);
                b.setText(e.getValue() + "\n" + pkg);
                b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                b.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                // Tapping only fills the input; nothing is stored until save.
                b.setOnClickListener(v -> {
                    mInput.setText(pkg);
                    Toast.makeText(this, "已选择 " + pkg, Toast.LENGTH_SHORT).show();
                });
                listBox.addView(b, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        }

        TextView debugTitle = new TextView(this);
        debugTitle.setText("排查");
        debugTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        debugTitle.setPadding(0, dp(14), 0, dp(4));
        root.addView(debugTitle);

        Switch debugLog = new Switch(this);
        debugLog.setText("调试日志（默认关闭）");
        debugLog.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Off by default, unlike recents_exit.
        debugLog.setChecked(prefs.getBoolean("debug_log", false));
        debugLog.setOnCheckedChangeListener((b, on) ->
                prefs.edit().putBoolean("debug_log", on).apply());
        root.addView(debugLog);

        TextView debugHint = new TextView(this);
        debugHint.setText("打开后会把每次判定写进 LSPosed 日志，用于排查问题；平时关掉更安静。切换后约 5 秒生效（回到桌面操作一次即可）。");
        debugHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        debugHint.setTextColor(Color.DKGRAY);
        debugHint.setPadding(0, 0, 0, 0);
        root.addView(debugHint);

        setContentView(root);
    }

    private Map<String, String> installedHomes() {
        // LinkedHashMap keeps query order and keys by package, so a package with several home
        // activities appears once, in its first position, with the label of its last activity.
        Map<String, String> out = new LinkedHashMap<>();
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            List<ResolveInfo> infos = getPackageManager().queryIntentActivities(
                    i, PackageManager.MATCH_ALL);
            for (ResolveInfo info : infos) {
                if (info.activityInfo == null) continue;
                out.put(info.activityInfo.packageName,
                        String.valueOf(info.loadLabel(getPackageManager())));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private void save() {
        // Trimmed so stray spaces are neither stored nor passed to the component lookup.
        String pkg = mInput.getText() == null ? "" : mInput.getText().toString().trim();
        if (pkg.isEmpty()) {
            Toast.makeText(this, "请填写目标桌面包名", Toast.LENGTH_SHORT).show();
            return;
        }
        // A package that resolveHomeComponent rejects with null is not stored, so the previously
        // saved value stays in place.
        if (SettingsProvider.resolveHomeComponent(this, pkg) == null) {
            Toast.makeText(this, "没找到该包名的桌面组件：\n" + pkg, Toast.LENGTH_LONG).show();
            return;
        }
        getSharedPreferences("magichome", MODE_PRIVATE)
                .edit().putString("target_pkg", pkg).apply();
        Toast.makeText(this, "已保存：" + pkg + "\n回桌面后上滑即生效", Toast.LENGTH_LONG).show();
        // Closes only after a successful save; both failure paths leave the screen open for
        // correction.
        finish();
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: dp(20) at density 2.625 is 52.5 + 0.5, so 53.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }
}
