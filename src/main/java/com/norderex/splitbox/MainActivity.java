/*
 * Builds a launcher-style screen entirely in code: a side dock with a clock and pinned apps, and a
 * stage holding two panes, each showing an app through a SurfaceView attached to the matching
 * entry of app.panes. Persistent choices such as pane packages, split ratio, per-pane scale,
 * focus, dock pins, hidden apps, presets and the startup preset live in the shared Store st and
 * are saved as they change. refresh() re-reads the Store, the License status and each Pane's
 * state, then repaints titles, lock and status overlays, the stage layout and the dock. Full-page
 * screens (app grid, settings, layouts, activation) are swapped into one overlay FrameLayout drawn
 * above everything and emptied by hideOverlay(). onCreate keeps a fixed order: apps load before
 * the UI is built, the UI exists before surfaces are attached, and layout runs before the first
 * refresh.
 */
package com.norderex.splitbox;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextClock;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Single activity for the whole home screen; every view, dialog and drawn icon below is created
 * here without XML layouts.
 */
public class MainActivity extends Activity {

    /**
     * Modes for showApps: M_OPEN launches full screen, M_PANE assigns to a pane, M_DOCK toggles a
     * dock pin (7 at most), M_BG toggles st.bg membership (3 at most); any mode that is not open,
     * pane or dock takes the background branch.
     */
    static final int M_OPEN = 0, M_PANE = 1, M_BG = 2, M_DOCK = 3;
    /**
     * Application object that owns the two Pane instances, the ui Handler used for delayed
     * refreshes and the onLicense callback.
     */
    private App app;
    /**
     * Same Store instance that app holds, so state written here is what the panes and other code
     * read.
     */
    private Store st;
    private PackageManager pm;
    /**
     * Launcher apps sorted by label, paired with byPkg for lookup by package; loadApps rebuilds
     * both together and keeps one entry per package.
     */
    private final List<AppEntry> apps = new ArrayList<>();
    private final Map<String, AppEntry> byPkg = new HashMap<>();

    private FrameLayout root;
    private LinearLayout main, stage, dock, pins;
    /**
     * pu[i] holds the views of pane i; the index matches app.panes[i], st.pkg[i] and st.scale[i]
     * throughout.
     */
    private final PaneUi[] pu = new PaneUi[2];
    private View handle;
    private TextView handlePct;
    private FrameLayout overlay; // lop phu toan man hinh nam tren khung SplitBox
    /**
     * Reassigned on every showSettings call; addRow always appends to the list built most
     * recently.
     */
    private LinearLayout settingsList;
    private float downX, downY;
    private boolean dragging;
    private long lastLayout;
    private Runnable onLicense;

    // ===== mau =====
    static final int BG = 0xFF0D1117, PANEL = 0xFF161B22, PANEL2 = 0xFF222A33, TEXT = 0xFFE6EDF3,
            MUTED = 0xFF8B949E, ACCENT = 0xFF4DB6FF, DANGER = 0xFFFF6B6B;

    @Override protected void onCreate(Bundle si) {
        super.onCreate(si);
        app = (App) getApplication();
        // Lets content draw under the system bars; the root insets listener in buildUi then adds
        // the padding back.
        getWindow().setDecorFitsSystemWindows(false);
        st = app.store;
        pm = getPackageManager();
        Logx.log("UI", "MainActivity.onCreate");
        // License changes may be reported off the main thread, so the repaint is posted with
        // runOnUiThread.
        app.onLicense = onLicense = () -> runOnUiThread(this::refresh);
        loadApps();
        buildUi();
        layoutMain();
        applyStage();
        // Gan SurfaceView cua tung o vao Pane tuong ung
        for (int i = 0; i < 2; i++) app.panes[i].attach(pu[i].sv);
        // First refresh runs only after the surfaces are attached, so pane state and the lock
        // overlay are painted against live panes.
        refresh();

        // Hoi dat SplitBox lam man hinh chinh (chi hoi mot lan)
        if (!st.homeAsked && !getPackageName().equals(Sys.homeHolder(this))) {
            // The flag is saved before setHome is called, so the prompt is not shown again even if
            // the user declines or the call fails.
            st.homeAsked = true; st.save();
            Sys.setHome(this, null);
        }
    }

    /**
     * Hides status and navigation bars and lets a swipe reveal them briefly; any failure is logged
     * and ignored so the screen still works with bars shown.
     */
    private void hideSystemBars() {
        try {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        } catch (Throwable t) { Logx.e("UI", "hideSystemBars loi", t); }
    }

    /**
     * Focus returns after dialogs or other windows close, and the bars are hidden again at that
     * point.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    /**
     * Non-forced license refresh, then any pane left in full screen is pulled back into its box
     * and resynced before the repaint.
     */
    @Override protected void onResume() {
        super.onResume();
        hideSystemBars();
        License.refresh(app, false);
        // App vua quay lai -> dua ve o nếu dang o che do fullscreen
        for (Pane p : app.panes) { p.restoreFromFullscreen(); p.resync(); }
        refresh();
    }

    /**
     * Each new intent closes an open overlay page and returns full-screen panes to their boxes, so
     * a repeat launch lands on the plain split view.
     */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        hideOverlay();
        for (Pane p : app.panes) p.restoreFromFullscreen();
        refresh();
    }

    /**
     * Surfaces are detached from their panes before the activity is torn down, mirroring the
     * attach in onCreate, and the license callback is dropped if it is still this activity's.
     */
    @Override protected void onDestroy() {
        for (int i = 0; i < 2; i++) app.panes[i].detach(pu[i].sv);
        if (app.onLicense == onLicense) app.onLicense = null;
        super.onDestroy();
    }

    /**
     * Only stage orientation and weights are recomputed here; existing views and surfaces are kept
     * as they are.
     */
    @Override public void onConfigurationChanged(Configuration c) { super.onConfigurationChanged(c); applyStage(); }
    /**
     * super is never called, so Back only closes an overlay page and otherwise does nothing; the
     * home screen cannot be left with Back.
     */
    @Override public void onBackPressed() { if (overlay.getVisibility() == View.VISIBLE) hideOverlay(); /* khong thoat */ }
    /** Phím không view nào dùng (trừ Back) đi vào app của ô đang focus khi không mở trang nào. */
    @Override public boolean onKeyDown(int k, KeyEvent e) {
        Pane p = app.panes[st.focus];
        if (k == KeyEvent.KEYCODE_BACK || overlay.getVisibility() == View.VISIBLE || p.vd == null) return super.onKeyDown(k, e);
        p.key(k);
        return true;
    }

    // ================================================================ apps

    private void loadApps() {
        // Both collections are cleared first so repeated calls (each app grid opening) reflect
        // installs and removals.
        apps.clear(); byPkg.clear();
        Intent q = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo ri : pm.queryIntentActivities(q, 0)) {
            String pkg = ri.activityInfo.packageName;
            // This package is skipped, and only the first launcher activity of a package is kept,
            // so a package with several launcher entries appears once with that activity's label
            // and icon.
            if (pkg.equals(getPackageName()) || byPkg.containsKey(pkg)) continue;
            AppEntry e = new AppEntry();
            e.pkg = pkg; e.label = String.valueOf(ri.loadLabel(pm)); e.icon = ri.loadIcon(pm);
            apps.add(e); byPkg.put(pkg, e);
        }
        // Case-insensitive label order, so "apple" and "Banana" sort as a reader expects.
        Collections.sort(apps, (a, b) -> a.label.compareToIgnoreCase(b.label));
    }

    /**
     * Falls back to the raw package name when the package is not in byPkg, for example after it
     * was uninstalled while still stored in a pane, dock or preset.
     */
    private String labelOf(String pkg) {
        AppEntry e = byPkg.get(pkg); return e != null ? e.label : pkg;
    }

    // ================================================================ ui

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Drawn icon button on a rounded PANEL2 background with a press ripple; used for dock, menu
     * and plus buttons.
     */
    private View ico(int kind, int color, View.OnClickListener l) {
        Ico v = new Ico(this, kind, color);
        v.setBackground(rip(PANEL2, 10));
        v.setOnClickListener(l);
        return v;
    }

    /**
     * Ripple colour is translucent white (0x33FFFFFF) over a rounded GradientDrawable of the given
     * colour, with the radius converted from dp.
     */
    private Drawable rip(int color, int radiusDp) {
        GradientDrawable b = new GradientDrawable();
        b.setColor(color); b.setCornerRadius(dp(radiusDp));
        return new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), b, null);
    }

    /**
     * Text button with centered text, fixed padding and an 8dp rounded ripple background; a null
     * listener leaves it for the caller to wire later.
     */
    private TextView btn(String s, int bg, int fg, int sp, View.OnClickListener l) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextColor(fg); t.setTextSize(sp);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(10), dp(6), dp(10), dp(6));
        t.setBackground(rip(bg, 8));
        t.setOnClickListener(l);
        return t;
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        return t;
    }

    /**
     * Called once from onCreate; it creates every long-lived view, while overlay pages are built
     * later on demand.
     */
    private void buildUi() {
        root = new FrameLayout(this); root.setBackgroundColor(BG);
        // The root is padded by system bar and cutout insets and the insets are consumed, so
        // children do not receive them a second time.
        root.setOnApplyWindowInsetsListener((v, ins) -> {
            Insets ib = ins.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
            Logx.log("UI", "insets l=" + ib.left + " t=" + ib.top + " r=" + ib.right + " b=" + ib.bottom);
            v.setPadding(ib.left, ib.top, ib.right, ib.bottom);
            return WindowInsets.CONSUMED;
        });
        // Horizontal row holding dock and stage; their left/right order is chosen by layoutMain,
        // not here.
        main = new LinearLayout(this); main.setOrientation(LinearLayout.HORIZONTAL);
        root.addView(main, new FrameLayout.LayoutParams(-1, -1));

        // ---- dock
        dock = new LinearLayout(this); dock.setOrientation(LinearLayout.VERTICAL);
        dock.setGravity(Gravity.CENTER_HORIZONTAL); dock.setBackgroundColor(PANEL);
        dock.setPadding(dp(6), dp(8), dp(6), dp(8));
        TextClock clk = new TextClock(this);
        // The same 24-hour pattern is set for both formats, so the clock reads HH:mm whatever the
        // system 12/24-hour setting is.
        clk.setFormat24Hour("HH:mm"); clk.setFormat12Hour("HH:mm");
        clk.setTextColor(TEXT); clk.setTextSize(18); clk.setTypeface(Typeface.DEFAULT_BOLD);
        clk.setGravity(Gravity.CENTER);
        dock.addView(clk, new LinearLayout.LayoutParams(-1, dp(36)));
        ScrollView sv = new ScrollView(this); sv.setVerticalScrollBarEnabled(false);
        pins = new LinearLayout(this); pins.setOrientation(LinearLayout.VERTICAL); pins.setGravity(Gravity.CENTER_HORIZONTAL);
        sv.addView(pins, new FrameLayout.LayoutParams(-1, -2));
        // The scrolling pin list takes weight 1, pushing the three control buttons to the bottom
        // of the dock.
        dock.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
        // Each button gets its own copy of ibp (46dp tall, 6dp top margin) instead of sharing one
        // params object across views.
        LinearLayout.LayoutParams ibp = new LinearLayout.LayoutParams(-1, dp(46)); ibp.topMargin = dp(6);
        dock.addView(ico(Ico.LAYOUT, TEXT, v -> showLayouts()), new LinearLayout.LayoutParams(ibp));
        dock.addView(ico(Ico.GRID, TEXT, v -> showApps(M_OPEN, 0)), new LinearLayout.LayoutParams(ibp));
        dock.addView(ico(Ico.GEAR, TEXT, v -> showSettings()), new LinearLayout.LayoutParams(ibp));

        // ---- stage
        stage = new LinearLayout(this);
        stage.setPadding(dp(6), dp(6), dp(6), dp(6));
        for (int i = 0; i < 2; i++) {
            // Builds pane i: a vertical box with a 44dp title bar above a body that stacks the
            // surface and three status views.
            PaneUi u = pu[i] = new PaneUi();
            u.box = new LinearLayout(this); u.box.setOrientation(LinearLayout.VERTICAL);

            // tieu de
            LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding(dp(8), 0, dp(4), 0); bar.setBackgroundColor(PANEL);
            u.icon = new ImageView(this);
            bar.addView(u.icon, new LinearLayout.LayoutParams(dp(28), dp(28)));
            u.title = text("", 15, TEXT); u.title.setSingleLine(true);
            u.title.setPadding(dp(8), 0, 0, 0);
            bar.addView(u.title, new LinearLayout.LayoutParams(0, -2, 1));
            u.scale = text("100%", 12, MUTED); u.scale.setGravity(Gravity.CENTER);
            bar.addView(u.scale, new LinearLayout.LayoutParams(-2, -2));
            // Captured copy of the loop index for the lambdas below, which run long after the loop
            // ends.
            final int idx = i;
            View menuBtn = ico(Ico.MENU, TEXT, v -> paneMenu(idx));
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(42), dp(40));
            mp.leftMargin = dp(4);
            bar.addView(menuBtn, mp);
            // The whole title strip, the title text and the icon all open the pane menu, so any
            // tap on the bar reaches it.
            bar.setOnClickListener(v -> paneMenu(idx));
            u.box.addView(bar, new LinearLayout.LayoutParams(-1, dp(44)));
            u.title.setOnClickListener(v -> paneMenu(idx));
            u.icon.setOnClickListener(v -> paneMenu(idx));

            // khung hien thi
            u.body = new FrameLayout(this);
            u.sv = new SurfaceView(this);
            // The first ACTION_DOWN on a pane that is not focused moves and saves focus; every
            // event, including that one, is then forwarded to the Pane and consumed.
            u.sv.setOnTouchListener((v, e) -> {
                if (e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN && st.focus != idx) {
                    st.focus = idx; st.save(); paintFocus();
                }
                app.panes[idx].touch(e);
                return true;
            });
            u.body.addView(u.sv, new FrameLayout.LayoutParams(-1, -1));
            // o chua co app -> them app
            u.empty = btn("+ Thêm app", PANEL2, ACCENT, 16,
                    v -> showApps(M_PANE, idx));
            u.empty.setPadding(dp(24), dp(14), dp(24), dp(14));
            u.body.addView(u.empty, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            // o dang toan man hinh hoac bi loi -> cham de dua ve / thu lai
            // With an error and no full screen, the error is cleared and the stored package
            // reopened; otherwise the pane is returned from full screen. The repaint runs
            // immediately and again after 2 seconds to pick up state that settles later.
            u.fsMsg = btn("", PANEL2, TEXT, 14, v -> {
                Pane pp = app.panes[idx];
                if (pp.error != null && !pp.fullscreen) {
                    pp.error = null;
                    if (st.pkg[idx] != null) pp.open(st.pkg[idx]);
                } else pp.restoreFromFullscreen();
                refresh();
                app.ui.postDelayed(this::refresh, 2000);
            });
            u.body.addView(u.fsMsg, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            // man khoa bang quyen
            u.lock = btn("", BG, TEXT, 16, v -> showActivation());
            u.lock.setLineSpacing(0f, 1.25f);
            u.body.addView(u.lock, new FrameLayout.LayoutParams(-1, -1));

            // Body takes weight 1 so it fills everything below the fixed 44dp title bar.
            u.box.addView(u.body, new LinearLayout.LayoutParams(-1, 0, 1));
            u.box.setPadding(dp(2), dp(2), dp(2), dp(2));
        }
        // thanh keo
        handle = new LinearLayout(this); ((LinearLayout) handle).setGravity(Gravity.CENTER);
        handle.setBackground(rip(PANEL2, 10));
        handlePct = text("60\n:\n40", 10, MUTED); handlePct.setGravity(Gravity.CENTER);
        ((LinearLayout) handle).addView(handlePct, new LinearLayout.LayoutParams(-2, -2));
        handle.setOnTouchListener(this::onHandleTouch);

        // Child order is pane 0, handle, pane 1, so pane 0 is on the left in landscape and on top
        // in portrait.
        stage.addView(pu[0].box);
        stage.addView(handle);
        stage.addView(pu[1].box);

        // ---- lop phu (bang, cai dat, apps)
        overlay = new FrameLayout(this);
        overlay.setBackgroundColor(BG);
        overlay.setClickable(true);
        overlay.setVisibility(View.GONE);
        root.addView(overlay, new FrameLayout.LayoutParams(-1, -1));

        setContentView(root);
    }

    private void layoutMain() {
        // Children are removed first because stage and dock are re-added; adding a view that still
        // has a parent throws.
        main.removeAllViews();
        // Dock is a fixed 92dp column and the stage takes all remaining width through weight 1.
        LinearLayout.LayoutParams dockLp = new LinearLayout.LayoutParams(dp(92), -1);
        LinearLayout.LayoutParams stageLp = new LinearLayout.LayoutParams(0, -1, 1);
        if (st.dockRight) { main.addView(stage, stageLp); main.addView(dock, dockLp); }
        else { main.addView(dock, dockLp); main.addView(stage, stageLp); }
    }

    private void applyStage() {
        // Any orientation other than portrait, including an undefined one, lays panes side by
        // side.
        boolean horiz = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        stage.setOrientation(horiz ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Weights come from the snapped ratio: with r = 0.6 pane 0 gets 0.6 and pane 1 gets 0.4.
        // In single mode both get 1, but the pane that is not focused is GONE, so the focused one
        // fills the stage.
        float r = Store.snap(st.ratio);
        for (int i = 0; i < 2; i++) {
            float w = st.single ? 1f : (i == 0 ? r : 1f - r);
            pu[i].box.setLayoutParams(horiz
                    ? new LinearLayout.LayoutParams(0, -1, w)
                    : new LinearLayout.LayoutParams(-1, 0, w));
            pu[i].box.setVisibility(st.single && i != st.focus ? View.GONE : View.VISIBLE);
        }
        // Handle is 26dp across the split axis and stretches along the other axis.
        handle.setLayoutParams(horiz ? new LinearLayout.LayoutParams(dp(26), -1)
                                     : new LinearLayout.LayoutParams(-1, dp(26)));
        handle.setVisibility(st.single ? View.GONE : View.VISIBLE);
        // Label shows rounded percentages stacked vertically, e.g. r = 0.6 gives "60", ":", "40".
        handlePct.setText(Math.round(r * 100) + "\n:\n" + Math.round((1 - r) * 100));
    }

    /**
     * Gives both boxes the same dark rounded background with a 2dp PANEL2 border.
     */
    private void paintFocus() {
        for (int i = 0; i < 2; i++) {
            GradientDrawable g = new GradientDrawable();
            g.setColor(BG); g.setCornerRadius(dp(10));
            g.setStroke(dp(2), PANEL2);
            pu[i].box.setBackground(g);
        }
    }

    // ================================================================ pane

    private void refresh() {
        // License is checked on every repaint, so the lock overlay follows the current status; the
        // "expired" reason picks the renewal text, any other invalid state the activation text.
        License.Info li = License.check(this, st);
        for (int i = 0; i < 2; i++) {
            PaneUi u = pu[i];
            u.lock.setVisibility(li.valid ? View.GONE : View.VISIBLE);
            u.lock.setText("expired".equals(li.reason)
                    ? "Bản quyền đã hết hạn\nChạm để nhập mã mới"
                    : "SplitBox chưa được kích hoạt\nChạm để nhập mã hoặc dùng thử 7 ngày");
            String pkg = st.pkg[i];
            // A stored package missing from byPkg keeps its raw name as title and hides the icon.
            AppEntry e = pkg != null ? byPkg.get(pkg) : null;
            u.title.setText(pkg == null ? "Ô trống" : labelOf(pkg));
            u.icon.setImageDrawable(e != null ? e.icon : null);
            u.icon.setVisibility(e != null ? View.VISIBLE : View.GONE);
            u.empty.setVisibility(pkg == null ? View.VISIBLE : View.GONE);
            u.empty.setText(i == 0 ? "+ Thêm app (ô trái)" : "+ Thêm app (ô phải)");
            Pane pp = app.panes[i];
            // The message view appears only for an assigned pane that is in full screen or has an
            // error; full screen wins the text choice, so the error text shows only when not in
            // full screen.
            boolean showFs = pkg != null && (pp.fullscreen || pp.error != null);
            u.fsMsg.setText(pp.error != null && !pp.fullscreen
                    ? "Lỗi: " + pp.error + "\nChạm để thử lại (xem Cài đặt › Log)"
                    : "Đang mở toàn màn hình\nChạm để đưa về ô");
            u.fsMsg.setVisibility(showFs ? View.VISIBLE : View.GONE);
            u.scale.setText(st.scale[i] + "%");
            // Border background is rebuilt per refresh with the same look as paintFocus.
            GradientDrawable g = new GradientDrawable();
            g.setColor(BG); g.setCornerRadius(dp(10));
            g.setStroke(dp(2), PANEL2);
            u.box.setBackground(g);
        }
        // Re-applied on each refresh so ratio, single mode or focus changed elsewhere take effect
        // on screen.
        applyStage();

        // dock
        pins.removeAllViews();
        for (String pkg : new ArrayList<>(st.dock)) {
            AppEntry e = byPkg.get(pkg); if (e == null) continue;
            ImageView iv = new ImageView(this);
            iv.setImageDrawable(e.icon);
            iv.setPadding(dp(6), dp(6), dp(6), dp(6));
            iv.setBackground(rip(PANEL, 12));
            // Tap launches the app full screen on display 0; long press opens the per-app menu.
            iv.setOnClickListener(v -> openFullscreen(pkg));
            iv.setOnLongClickListener(v -> { appMenu(pkg); return true; });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(60), dp(60));
            lp.topMargin = dp(6);
            pins.addView(iv, lp);
        }
        // nut them nhanh vao dock
        View plus = ico(Ico.PLUS, ACCENT, v -> showApps(M_DOCK, 0));
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(dp(60), dp(46));
        pp.topMargin = dp(6);
        pins.addView(plus, pp);
    }

    // ================================================================ tay cham

    private boolean onHandleTouch(View v, android.view.MotionEvent e) {
        // Drag movement is ignored; each lift steps the ratio 0.6 → 0.5 → 0.4 → 0.6. Trace: 0.6 is
        // ≥ 0.55 so it becomes 0.5; 0.5 is ≥ 0.45 so it becomes 0.4; 0.4 falls through to 0.6.
        if (e.getActionMasked() == android.view.MotionEvent.ACTION_UP) {
            st.ratio = st.ratio >= 0.55f ? 0.5f : (st.ratio >= 0.45f ? 0.4f : 0.6f);
            applyStage(); st.save();
        }
        // Returning true for every event keeps the whole gesture, including ACTION_UP, on the
        // handle.
        return true;
    }

    private void changeScale(int i, int delta) {
        // Scale is clamped to 60..200 percent: 195 + 10 gives 200 and 65 − 10 gives 60. It is
        // saved before applyDpi so the pane can read the new value.
        st.scale[i] = Math.max(60, Math.min(200, st.scale[i] + delta));
        st.save();
        app.panes[i].applyDpi();
        refresh();
    }

    private void clearPane(int i) {
        // The Pane is cleared before its stored package is dropped, then the UI repaints as an
        // empty box.
        app.panes[i].clear();
        st.pkg[i] = null; st.save(); refresh();
    }

    private void assign(int pane, String pkg) {
        // Without a valid license the grid closes and the activation page opens instead of
        // assigning.
        if (!License.check(this, st).valid) { hideOverlay(); showActivation(); return; }
        // App da nam o o kia -> doi cho hai o thay vi mo trung.
        if (pkg.equals(st.pkg[1 - pane])) { swap(); hideOverlay(); return; }
        // The assigned pane also becomes the focused one, and the choice is saved before the app
        // is opened.
        st.pkg[pane] = pkg; st.focus = pane; st.save();
        hideOverlay();
        app.panes[pane].open(pkg);
        refresh();
        // Second repaint 1.5 seconds later picks up pane state that changes after open returns.
        app.ui.postDelayed(this::refresh, 1500);
    }

    /**
     * Doi cho hai o: chuyen task giua hai man hinh ao, khong khoi dong lai app.
     */
    private void swap() {
        Pane a = app.panes[0], b = app.panes[1];
        // Tasks move only when both panes have a non-null vd. Both task lists are read before any
        // move, so tasks just moved from a are not sent back when b's list is processed.
        if (a.vd != null && b.vd != null) {
            List<Sys.TaskRec> ta = Sys.tasksOn(a.displayId);
            List<Sys.TaskRec> tb = Sys.tasksOn(b.displayId);
            for (Sys.TaskRec r : ta) Sys.moveTask(r.id, b.displayId);
            for (Sys.TaskRec r : tb) Sys.moveTask(r.id, a.displayId);
        }
        // Package and scale swap together so each app keeps its own zoom level after changing
        // sides.
        String t = st.pkg[0]; st.pkg[0] = st.pkg[1]; st.pkg[1] = t;
        int s = st.scale[0]; st.scale[0] = st.scale[1]; st.scale[1] = s;
        st.save();
        a.applyDpi(); b.applyDpi();
        // A pane without a vd cannot receive moved tasks, so it opens its new package directly.
        if (a.vd == null && st.pkg[0] != null) a.open(st.pkg[0]);
        if (b.vd == null && st.pkg[1] != null) b.open(st.pkg[1]);
        Logx.log("UI", "doi cho: trai=" + st.pkg[0] + " phai=" + st.pkg[1]);
        refresh();
    }

    /** Mo app toan man hinh tren man hinh chinh (display 0). */
    private void openFullscreen(String pkg) {
        // Any open overlay page is closed first so the launched app is not hidden behind it.
        hideOverlay();
        // Neu app da nam trong o thi dua o do ra toan man hinh.
        for (int i = 0; i < 2; i++)
            if (pkg.equals(st.pkg[i])) { app.panes[i].goFullscreen(); refresh(); return; }
        // Cap quyen mac dinh cho app truoc khi chay.
        Sys.grantDefaults(this, pkg);
        // Packages without a launch intent are reported with a toast instead of launched.
        Intent in = pm.getLaunchIntentForPackage(pkg);
        if (in == null) { toast("Không mở được " + labelOf(pkg)); return; }
        // NEW_TASK is needed to start another app's activity in its own task from here;
        // RESET_TASK_IF_NEEDED lets an existing task be reset when relaunched.
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            // Launch options pin the new activity to display 0, the physical screen, rather than a
            // pane's display.
            ActivityOptions opt = ActivityOptions.makeBasic();
            opt.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
            startActivity(in, opt.toBundle());
            Logx.log("UI", "mo toan man hinh " + pkg);
        } catch (Throwable t) {
            Logx.e("UI", "mo toan man hinh " + pkg + " loi", t);
            toast("Không mở được app: " + t.getMessage());
        }
    }

    // ================================================================ menu

    private void paneMenu(int pane) {
        // Item labels and their actions are kept in parallel lists, so the dialog's clicked index
        // w selects the matching Runnable. Full screen, zoom and remove are offered only when the
        // pane has a package.
        String pkg = st.pkg[pane];
        List<String> items = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        items.add("Đặt vào ô 1"); acts.add(() -> moveToPane(pane, 0));
        items.add("Đặt vào ô 2"); acts.add(() -> moveToPane(pane, 1));
        items.add("Chọn lại app"); acts.add(() -> showApps(M_PANE, pane));
        if (pkg != null) {
            items.add("Toàn màn hình");
            acts.add(() -> { st.focus = pane; app.panes[pane].goFullscreen(); refresh(); });
            // Labels show the scale at the moment the menu was built; each choice moves it by 10
            // points.
            items.add("Phóng to hiển thị (" + st.scale[pane] + "%)"); acts.add(() -> changeScale(pane, +10));
            items.add("Thu nhỏ hiển thị (" + st.scale[pane] + "%)"); acts.add(() -> changeScale(pane, -10));
            items.add("Xoá app khỏi ô"); acts.add(() -> clearPane(pane));
        }
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Ô " + (pane + 1) + (pkg != null ? " - " + labelOf(pkg) : " (trống)"))
                .setItems(items.toArray(new String[0]), (d, w) -> acts.get(w).run())
                .setNegativeButton("Huỷ", null).show();
    }

    private void moveToPane(int from, int to) {
        // Choosing the pane the app is already in only shows a toast.
        if (from == to) { toast("App đã ở ô " + (to + 1)); return; }
        // With two panes, moving to the other one is always a swap of both panes.
        swap();   // doi cho that, khong khoi dong lai
    }

    /**
     * Long-press menu for one package, built with the same parallel label/action lists as
     * paneMenu.
     */
    private void appMenu(String pkg) {
        List<String> items = new ArrayList<>();
        List<Runnable> acts = new ArrayList<>();
        items.add("Mở toàn màn hình"); acts.add(() -> openFullscreen(pkg));
        items.add("Đưa vào ô trái"); acts.add(() -> assign(0, pkg));
        items.add("Đưa vào ô phải"); acts.add(() -> assign(1, pkg));
        // Pin and unpin flip on current dock membership; the 7-app limit is checked when the
        // action runs.
        if (st.dock.contains(pkg)) { items.add("Bỏ ghim khỏi dock"); acts.add(() -> { st.dock.remove(pkg); st.save(); refresh(); }); }
        else { items.add("Ghim vào dock"); acts.add(() -> {
            if (st.dock.size() >= 7) { toast("Dock tối đa 7 app"); return; }
            st.dock.add(pkg); st.save(); refresh(); }); }
        // Hiding also unpins the app and reopens the grid, where hidden packages are filtered out.
        items.add("Ẩn app"); acts.add(() -> { st.hidden.add(pkg); st.dock.remove(pkg); st.save(); refresh(); showApps(M_OPEN, 0); });
        // System screens for app info and uninstall are started on display 0 through
        // startOnDisplay0.
        items.add("Thông tin app"); acts.add(() -> startOnDisplay0(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, android.net.Uri.parse("package:" + pkg))));
        items.add("Dừng app"); acts.add(() -> {
            Sys.forceStop(this, pkg);
            toast("Đã dừng " + labelOf(pkg));
        });
        items.add("Gỡ cài đặt"); acts.add(() -> startOnDisplay0(
                new Intent(Intent.ACTION_DELETE, android.net.Uri.parse("package:" + pkg))));
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(labelOf(pkg))
                .setItems(items.toArray(new String[0]), (d, w) -> acts.get(w).run())
                .setNegativeButton("Huỷ", null).show();
    }

    /** Mo activity tren man hinh chinh (dung cho cac nut he thong). */
    private void startOnDisplay0(Intent i) {
        // NEW_TASK is added before launching into another task; a failure is logged and shown as a
        // toast.
        try {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            android.app.ActivityOptions opt = android.app.ActivityOptions.makeBasic();
            opt.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
            startActivity(i, opt.toBundle());
        } catch (Throwable t) {
            Logx.e("UI", "startOnDisplay0 loi", t);
            toast("Không mở được: " + t.getMessage());
        }
    }

    /**
     * Every message uses the long duration so multi-line texts stay readable.
     */
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }

    /**
     * Views are removed as well as hidden, so each page is rebuilt fresh the next time it opens.
     */
    private void hideOverlay() { overlay.setVisibility(View.GONE); overlay.removeAllViews(); }

    // ================================================================ overlays

    private String appVersion() {
        // Returns "name (code)" for this package, or "?" when the lookup throws.
        try {
            android.content.pm.PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Exception e) { return "?"; }
    }

    private void showOverlay(View content) {
        // Only one page is shown at a time; the new content replaces the old and fills the
        // overlay.
        overlay.removeAllViews();
        overlay.addView(content, new FrameLayout.LayoutParams(-1, -1));
        overlay.setVisibility(View.VISIBLE);
        // Keeps the overlay above main even after views have been re-added to root.
        overlay.bringToFront();
    }

    /**
     * Shared page header: bold title with weight 1 and a fixed 90×42dp close button that calls
     * hideOverlay.
     */
    private LinearLayout titleBar(String title) {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(20), dp(10), dp(12), dp(10));
        TextView t = text(title, 20, TEXT); t.setTypeface(Typeface.DEFAULT_BOLD);
        bar.addView(t, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(btn("Đóng", PANEL2, TEXT, 14, v -> hideOverlay()),
                new LinearLayout.LayoutParams(dp(90), dp(42)));
        return bar;
    }

    // -------- ung dung (che do: 0 mo toan man, 1 them vao o, 2 chay nen, 3 dock)

    private void showApps(int mode, int pane) {
        // Reloads launcher apps on every opening, then hides packages listed in st.hidden.
        loadApps();
        final List<AppEntry> shown = new ArrayList<>();
        for (AppEntry e : apps) if (!st.hidden.contains(e.pkg)) shown.add(e);

        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.VERTICAL);
        h.addView(titleBar(mode == M_OPEN ? "Tất cả ứng dụng"
                : mode == M_PANE ? (pane == 0 ? "Chọn app cho ô trái" : "Chọn app cho ô phải")
                : mode == M_DOCK ? "Chọn app ghim vào dock (tối đa 7)"
                : "Chọn app khởi động cùng (tối đa 3)"),
                new LinearLayout.LayoutParams(-1, -2));
        // thanh dem so da chon (cho che do ghim dock / chon nen)
        final TextView count;
        // Counter appears only in dock and background modes; it is final so the click handler can
        // update it.
        if (mode == M_DOCK || mode == M_BG) {
            count = text(mode == M_DOCK ? (st.dock.size() + "/7") : (st.bg.size() + "/3"),
                    13, ACCENT);
            count.setPadding(dp(20), 0, dp(20), dp(6));
            h.addView(count);
        } else count = null;
        if (mode == M_OPEN) {
            // Only the open-all mode has long press, and this hint explains it.
            TextView tip = text("Chạm: mở toàn màn hình  ·  Nhấn giữ: đưa vào ô, ghim, ẩn, dừng, gỡ", 12, MUTED);
            tip.setPadding(dp(20), 0, dp(20), dp(6));
            h.addView(tip);
        }
        // Luoi app tu xep so cot theo chieu rong.
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(112));
        grid.setVerticalSpacing(dp(10));
        grid.setPadding(dp(14), dp(8), dp(14), dp(14));
        grid.setClipToPadding(false);
        final android.widget.BaseAdapter adapter = new android.widget.BaseAdapter() {
            @Override public int getCount() { return shown.size(); }
            @Override public Object getItem(int p) { return shown.get(p); }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int p, View cv, ViewGroup parent) {
                AppEntry e = shown.get(p);
                LinearLayout o = new LinearLayout(MainActivity.this);
                o.setOrientation(LinearLayout.VERTICAL);
                o.setGravity(Gravity.CENTER_HORIZONTAL);
                o.setPadding(dp(4), dp(8), dp(4), dp(8));
                // A cell is highlighted with a 3dp accent border and translucent fill when its
                // package is already pinned (dock mode) or chosen (background mode);
                // notifyDataSetChanged redraws cells so the highlight follows each toggle.
                if ((mode == M_DOCK && st.dock.contains(e.pkg))
                        || (mode == M_BG && st.bg.contains(e.pkg))) {
                    GradientDrawable gg = new GradientDrawable();
                    gg.setColor(0x224DB6FF); gg.setCornerRadius(dp(12));
                    gg.setStroke(dp(3), ACCENT);
                    o.setBackground(gg);
                } else o.setBackground(rip(0, 12));
                ImageView icon = new ImageView(MainActivity.this);
                icon.setImageDrawable(e.icon);
                o.addView(icon, new LinearLayout.LayoutParams(dp(56), dp(56)));
                TextView lb = text(e.label, 12, TEXT);
                lb.setGravity(Gravity.CENTER); lb.setMaxLines(2);
                o.addView(lb, new LinearLayout.LayoutParams(-1, -2));
                return o;
            }
        };
        grid.setAdapter(adapter);
        // Clicks dispatch on mode. In dock mode a pinned app is unpinned, an unpinned one is added
        // unless 7 are pinned, and the dock repaints; in background mode the limit is 3 and each
        // newly added package goes through Sys.prepareBackground.
        grid.setOnItemClickListener((ap, view, idx, id) -> {
            String pkg = shown.get(idx).pkg;
            if (mode == M_OPEN) openFullscreen(pkg);
            else if (mode == M_PANE) assign(pane, pkg);
            else if (mode == M_DOCK) {
                if (st.dock.contains(pkg)) st.dock.remove(pkg);
                else if (st.dock.size() >= 7) toast("Dock tối đa 7 app");
                else st.dock.add(pkg);
                st.save(); refresh(); adapter.notifyDataSetChanged();
                if (count != null) count.setText(st.dock.size() + "/7");
            } else {
                if (st.bg.contains(pkg)) st.bg.remove(pkg);
                else if (st.bg.size() >= 3) toast("Tối đa 3 app chạy nền");
                else { st.bg.add(pkg); Sys.prepareBackground(this, pkg); }
                // Background choices are not shown on the main screen, so only the grid and its
                // counter are updated here.
                st.save(); adapter.notifyDataSetChanged();
                if (count != null) count.setText(st.bg.size() + "/3");
            }
        });
        if (mode == M_OPEN)
            grid.setOnItemLongClickListener((ap, view, idx, id) -> {
                appMenu(shown.get(idx).pkg); return true;
            });
        h.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        showOverlay(h);
    }

    // -------- cai dat

    private TextView section(String s) {
        // Bold accent-coloured heading that starts each settings group.
        TextView t = text(s, 13, ACCENT); t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(dp(20), dp(18), dp(20), dp(6));
        return t;
    }

    /**
     * Two-line settings row; the subtitle is optional and the row is clickable only when a
     * listener is given.
     */
    private View row(String title, String sub, View.OnClickListener l) {
        LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(dp(20), dp(10), dp(20), dp(10)); r.setBackground(rip(0, 0));
        r.addView(text(title, 16, TEXT));
        if (sub != null) r.addView(text(sub, 12, MUTED));
        if (l != null) r.setOnClickListener(l);
        return r;
    }

    // gui log cho dev
    private void confirmSendLog() {
        // Upload runs only after the user accepts the positive button.
        new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Gửi log cho nhà phát triển?")
                .setMessage("Log gồm trạng thái app, danh sách "
                        + "màn hình/tác vụ và log hệ thống gần đây; có thể chứa tên các app đã cài. "
                        + "Không gồm mật khẩu hay nội dung trong app. Máy chủ tự xoá sau 30 ngày.")
                .setNegativeButton("Huỷ", null)
                .setPositiveButton("Đồng ý, gửi", (dd, ww) -> sendLog())
                .show();
    }

    private void sendLog() {
        toast("Đang gửi log...");
        License.uploadLog(app, resp -> {
            // Success needs HTTP status 200 and a non-empty code; anything else shows the mapped
            // error text, with "network" when the response has no error field.
            if (resp.optInt("_status") == 200 && resp.optString("code").length() > 0) {
                String code = resp.optString("code");
                Logx.log("LOG", "da gui log len server: " + code);
                new android.app.AlertDialog.Builder(this,
                        android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setTitle("Đã gửi log")
                        .setMessage("Mã log của bạn:\n\n" + code
                                + "\n\nHãy đọc mã này cho nhà phát triển để được hỗ trợ.")
                        .setNeutralButton("Sao chép", (dd, ww) -> {
                            // Copies the log code to the clipboard as plain text with the label
                            // "log".
                            android.content.ClipboardManager cm = (android.content.ClipboardManager)
                                    getSystemService(Context.CLIPBOARD_SERVICE);
                            cm.setPrimaryClip(android.content.ClipData.newPlainText("log", code));
                            toast("Đã sao chép " + code);
                        })
                        .setPositiveButton("Xong", null)
                        .show();
            } else {
                toast("Không gửi được log: " + License.errText(resp.optString("error", "network"))
                        + "\nBạn có thể dùng \"Lưu log ra bộ nhớ\".");
            }
        });
    }

    // cap nhat
    private void checkUpdate() {
        toast("Đang kiểm tra bản mới...");
        // Server reply is checked in steps: a non-200 status shows an error, "none" means no
        // release info, and a version_code not above the installed one means up to date. Only a
        // newer build opens the download dialog.
        License.call(app, "GET", "/v1/update", null, resp -> {
            if (resp.optInt("_status") != 200) {
                toast("Không kiểm tra được: " + License.errText(resp.optString("error", "network")));
                return;
            }
            if (resp.optBoolean("none", false)) { toast("Chưa có thông tin bản mới"); return; }
            long vc = resp.optLong("version_code");
            if (vc <= Sys.versionCode(this)) {
                toast("Bạn đang dùng bản mới nhất (" + Sys.versionName(this) + ")");
                return;
            }
            final String url = resp.optString("url");
            new android.app.AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                    .setTitle("Có bản mới " + resp.optString("version_name"))
                    .setMessage(resp.optString("notes", "") + "\n\nTải về bằng trình duyệt rồi "
                            + "cài đè lên bản hiện tại.")
                    .setNegativeButton("Lúc khác", null)
                    .setPositiveButton("Tải về", (d, w) -> {
                        try {
                            // The download URL is opened in a viewer on display 0; a throw shows
                            // the URL so it can be typed by hand.
                            startOnDisplay0(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)));
                        } catch (Throwable t) { toast("Mở trình duyệt thất bại. Địa chỉ: " + url); }
                    })
                    .show();
        });
    }

    private void hiddenDialog() {
        // Every hidden app starts checked; unchecking one makes it visible again after Done.
        if (st.hidden.isEmpty()) { toast("Không có app nào bị ẩn"); return; }
        final List<String> pkgs = new ArrayList<>(st.hidden);
        String[] names = new String[pkgs.size()];
        boolean[] checked = new boolean[pkgs.size()];
        for (int i = 0; i < names.length; i++) { names[i] = labelOf(pkgs.get(i)); checked[i] = true; }
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Bỏ chọn để hiện lại app")
                .setMultiChoiceItems(names, checked, (d, w, c) -> checked[w] = c)
                .setPositiveButton("Xong", (d, w) -> {
                    st.hidden.clear();
                    for (int i = 0; i < pkgs.size(); i++) if (checked[i]) st.hidden.add(pkgs.get(i));
                    // Settings page is rebuilt so the hidden-app count in its row updates.
                    st.save(); showSettings();
                })
                .setNegativeButton("Huỷ", null).show();
    }

    // ================================================================ log

    /** Xem nhanh trang thai app va cac dong log gan nhat. */
    private void viewLog() {
        TextView tv = new TextView(this);
        tv.setTypeface(Typeface.MONOSPACE); tv.setTextSize(11); tv.setTextColor(TEXT);
        tv.setPadding(dp(12), dp(8), dp(12), dp(8));
        // App state dump followed by Logx.tail(300), shown in monospace inside a scrolling dialog.
        tv.setText(app.dumpState() + "\n" + Logx.tail(300));
        ScrollView sv = new ScrollView(this); sv.addView(tv);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Log SplitBox").setView(sv)
                .setPositiveButton("Đóng", null).show();
    }

    /** Xuat log ra file. Khi chon "chia se" thi mo khung chia se kem noi dung log. */
    private void exportLog(final boolean share) {
        toast("Đang thu thập log...");
        // File export and bundling run on a new thread; results are shown back on the UI thread. A
        // null path means the file could not be written.
        new Thread(() -> {
            final String path = Logx.export(this);
            final String all = share ? Logx.bundle(this) : null;
            runOnUiThread(() -> {
                if (path == null) { toast("Không lưu được file log"); return; }
                if (!share) { toast("Đã lưu log:\n" + path); return; }
                // Chi gui 200000 ky tu cuoi cua log.
                String body = all.length() > 200_000 ? all.substring(all.length() - 200_000) : all;
                Intent send = new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, "SplitBox log")
                        .putExtra(Intent.EXTRA_TEXT, body);
                // Share sheet opens on display 0 through a chooser, and the saved file path is
                // reported either way.
                try { startOnDisplay0(Intent.createChooser(send, "Gửi log")); }
                catch (android.content.ActivityNotFoundException e) {
                    toast("Không có app để gửi. Log đã lưu tại:\n" + path);
                    return;
                }
                toast("Log cũng đã lưu tại:\n" + path);
            });
        }).start();
    }

    // ================================================================ settings page

    private void addRow(String title, String sub, View.OnClickListener l) {
        // Appends a row to whichever settings list showSettings built last.
        settingsList.addView(row(title, sub, l), new LinearLayout.LayoutParams(-1, -2));
    }

    private void showSettings() {
        // Builds the whole page from current state; many actions below call showSettings again to
        // redraw it with new values.
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.VERTICAL);
        h.addView(titleBar("Cài đặt"), new LinearLayout.LayoutParams(-1, -2));
        ScrollView sv = new ScrollView(this);
        settingsList = new LinearLayout(this); settingsList.setOrientation(LinearLayout.VERTICAL);
        sv.addView(settingsList, new FrameLayout.LayoutParams(-1, -2));
        h.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        License.Info li = License.check(this, st);
        settingsList.addView(section("BẢN QUYỀN"));
        addRow("Kích hoạt  ·  " + License.describe(li), "Bấm để nhập mã kích hoạt hoặc xem chi tiết", v -> showActivation());

        settingsList.addView(section("BỐ CỤC"));
        // Toggles single/two-pane mode and applies it at once before redrawing the page.
        addRow("Một ô / Hai ô", st.single ? "Đang dùng: một ô" : "Đang dùng: hai ô", v -> {
            st.single = !st.single; st.save(); applyStage(); showSettings();
        });
        Switch sw = new Switch(this);
        sw.setChecked(st.dockRight); sw.setTextColor(TEXT);
        sw.setText("Dock nằm bên phải");
        sw.setTextSize(16);
        sw.setPadding(dp(20), dp(10), dp(20), dp(10));
        // Dock side changes immediately through layoutMain; the page is not rebuilt because the
        // switch already shows the new state.
        sw.setOnCheckedChangeListener((b, c) -> { st.dockRight = c; st.save(); layoutMain(); });
        settingsList.addView(sw, new LinearLayout.LayoutParams(-1, -2));

        settingsList.addView(section("APP CHẠY NỀN KHI BẬT MÁY (TỐI ĐA 3)"));
        // One row per background app; tapping removes it from st.bg and redraws the list.
        for (String p : new ArrayList<>(st.bg)) {
            addRow(labelOf(p), "Chạm để bỏ", v -> { st.bg.remove(p); st.save(); showSettings(); });
        }
        addRow("+ Thêm app", null, v -> showApps(M_BG, 0));

        settingsList.addView(section("ỨNG DỤNG"));
        addRow("Quản lý app đã ẩn", st.hidden.size() + " app đang ẩn", v -> hiddenDialog());

        settingsList.addView(section("HỆ THỐNG"));
        // dat SplitBox lam man hinh chinh, xong thi ve lai trang cai dat
        addRow("Đặt SplitBox làm màn hình chính",
                getPackageName().equals(Sys.homeHolder(this)) ? "Đang là màn hình chính"
                : "Chưa phải màn hình chính",
                v -> Sys.setHome(this, () -> runOnUiThread(this::showSettings)));
        addRow("Cài đặt Android", "Mở trên màn hình chính", v -> startOnDisplay0(
                new Intent(Settings.ACTION_SETTINGS)));
        addRow("Khởi động lại SplitBox", "Tắt tiến trình, hệ thống sẽ mở lại", v -> {
            Logx.log("UI", "nguoi dung khoi dong lai");
            // Ends this process immediately; nothing in this method starts it again.
            android.os.Process.killProcess(android.os.Process.myPid());
        });
        // Information-only row: a null listener leaves it not clickable.
        addRow("Quyền hệ thống: " + (Sys.isSystem() ? "CÓ"
                : "KHÔNG (uid " + android.os.Process.myUid() + ")"),
                Sys.isSystem() ? "Đủ quyền mở app vào ô và chuyển cảm ứng"
                : "Cần cài bản ký hệ thống để dùng ô chia đôi", null);

        settingsList.addView(section("CHẨN ĐOÁN CẢM ỨNG"));
        addRow("Chế độ cảm ứng: " + st.touchMode,
                "0 = chuyển nguyên sự kiện, 1 = tạo sự kiện mới, 2 = như 1 + đặt tiêu điểm vào app. "
                        + "Thử lần lượt nếu ô không nhận chạm",
                v -> {
                    // Cycles touch modes 0 → 1 → 2 → 0 and saves the choice.
                    st.touchMode = (st.touchMode + 1) % 3; st.save();
                    Logx.log("UI", "che do cam ung = " + st.touchMode);
                    toast("Chế độ cảm ứng " + st.touchMode); showSettings();
                });

        settingsList.addView(section("NHẬT KÝ (LOG)"));
        addRow("Xem log", "Hiển thị các dòng log gần nhất", v -> viewLog());
        addRow("Lưu log ra bộ nhớ", "Lưu vào Download/SplitBox để copy bằng USB",
                v -> exportLog(false));
        addRow("Gửi log cho nhà phát triển", "Gửi lên máy chủ và nhận mã log để báo hỗ trợ",
                v -> confirmSendLog());
        addRow("Chia sẻ log qua app khác", "Lưu file rồi mở khung chia sẻ (email, Bluetooth...)",
                v -> exportLog(true));

        settingsList.addView(section("CẬP NHẬT"));
        addRow("Kiểm tra bản mới", "Đang dùng " + Sys.versionName(this)
                        + " (build " + Sys.versionCode(this) + ")",
                v -> checkUpdate());
        // Information-only footer with the version text from appVersion.
        addRow("Phiên bản " + appVersion() + " · SplitBox", "Không cần mã kích hoạt", null);

        showOverlay(h);
    }

    // -------- sap xep

    private void showLayouts() {
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.VERTICAL);
        h.addView(titleBar("Bố cục"), new LinearLayout.LayoutParams(-1, -2));
        ScrollView sv = new ScrollView(this);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list, new FrameLayout.LayoutParams(-1, -2));
        h.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // First row saves the current arrangement; the remaining rows list saved presets.
        list.addView(row("+ Lưu bố cục hiện tại", "Lưu app ở hai ô, tỉ lệ chia và chế độ một ô", v -> savePresetDialog()));
        if (st.presets.isEmpty())
            list.addView(row("Chưa có bố cục nào", "Sắp xếp app trong hai ô rồi bấm “Lưu bố cục hiện tại”.", null));
        for (Store.Preset p : st.presets) {
            // Startup preset is matched by name, so every preset sharing that name is marked with
            // a star.
            boolean isStartup = p.name.equals(st.startupPreset);
            // Summary lists both packages, "—" for an empty side, and the split as snapped
            // percentages, e.g. ratio 0.4 shows "40:60".
            View r = row((isStartup ? "★ " : "") + p.name,
                    "Trái: " + (p.left == null ? "—" : labelOf(p.left))
                            + "  ·  Phải: " + (p.right == null ? "—" : labelOf(p.right))
                            + "  ·  " + Math.round(Store.snap(p.ratio) * 100)
                            + ":" + Math.round((1 - Store.snap(p.ratio)) * 100)
                            + (isStartup ? "  ·  mở khi bật máy" : "")
                            + "\nChạm: áp dụng  ·  Nhấn giữ: tuỳ chọn",
                    v -> { applyPreset(p); hideOverlay(); });
            // Long press opens the per-preset menu instead of applying it.
            r.setOnLongClickListener(v -> { presetMenu(p); return true; });
            list.addView(r, new LinearLayout.LayoutParams(-1, -2));
        }
        showOverlay(h);
    }

    private void savePresetDialog() {
        final EditText in = new EditText(this);
        // Suggested name numbers from the current count, e.g. with 2 presets the default is "Bố
        // cục 3".
        in.setHint("Tên bố cục"); in.setText("Bố cục " + (st.presets.size() + 1));
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("Lưu bố cục hiện tại").setView(in)
                .setPositiveButton("Lưu", (d, w) -> {
                    Store.Preset p = new Store.Preset();
                    p.name = in.getText().toString().trim();
                    // A blank or whitespace-only name falls back to the same numbered default.
                    if (p.name.isEmpty()) p.name = "Bố cục " + (st.presets.size() + 1);
                    // Only the two packages, the ratio and single mode are captured; scale and
                    // focus are not part of a preset.
                    p.left = st.pkg[0]; p.right = st.pkg[1];
                    p.ratio = st.ratio; p.single = st.single;
                    st.presets.add(p); st.save(); showLayouts();
                })
                .setNegativeButton("Huỷ", null).show();
    }

    private void presetMenu(Store.Preset p) {
        boolean isStartup = p.name.equals(st.startupPreset);
        new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(p.name)
                .setItems(new String[]{
                        "Áp dụng ngay", isStartup ? "Bỏ dùng khi bật máy" : "Dùng khi bật máy", "Xoá"},
                        (d, w) -> {
                    // Index 0 applies and closes, 1 toggles startup use by name, 2 deletes and
                    // clears the startup choice if it pointed at this name.
                    if (w == 0) { applyPreset(p); hideOverlay(); }
                    else if (w == 1) {
                        st.startupPreset = isStartup ? null : p.name;
                        st.save(); showLayouts();
                    } else { st.presets.remove(p);
                        if (p.name.equals(st.startupPreset)) st.startupPreset = null;
                        st.save(); showLayouts(); }
                })
                .setNegativeButton("Huỷ", null).show();
    }

    /**
     * Null-safe equality: two nulls count as equal, so an empty pane matches an empty preset side.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Ap dung bo cuc chi mo LAI o can thiet, khong dong cac o da dung dung. */
    private void applyPreset(Store.Preset p) {
        Logx.log("UI", "ap dung bo cuc " + p.name);
        // Ratio and single mode are copied directly; panes are handled below so correct ones are
        // not restarted.
        st.ratio = p.ratio; st.single = p.single;
        // Neu bo cuc dao trai/phai so voi hien tai thi doi cho (chuyen task) truoc,
        // roi moi mo o con thieu.
        boolean crossed = (p.left != null && p.left.equals(st.pkg[1]))
                || (p.right != null && p.right.equals(st.pkg[0]));
        if (crossed) swap();

        String[] wanted = {p.left, p.right};
        for (int i = 0; i < 2; i++) {
            if (eq(wanted[i], st.pkg[i])) continue;          // dung roi -> giu nguyen
            // An empty preset side clears the pane; any other mismatch stores and opens the wanted
            // package.
            if (wanted[i] == null) { app.panes[i].clear(); st.pkg[i] = null; }
            else { st.pkg[i] = wanted[i]; app.panes[i].open(wanted[i]); }
        }
        st.save();
        refresh();
    }

    // -------- kich hoat

    private void showActivation() {
        // Page is built from the current license state and rebuilt by reload after a successful
        // request.
        License.Info li = License.check(this, st);
        LinearLayout h = new LinearLayout(this); h.setOrientation(LinearLayout.VERTICAL);
        h.addView(titleBar("Kích hoạt SplitBox"), new LinearLayout.LayoutParams(-1, -2));
        ScrollView sv = new ScrollView(this);
        LinearLayout cols = new LinearLayout(this); cols.setOrientation(LinearLayout.HORIZONTAL);
        cols.setPadding(dp(32), dp(8), dp(32), dp(16));
        sv.addView(cols, new FrameLayout.LayoutParams(-1, -2));
        h.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        // cot trai: nhap ma
        LinearLayout left = new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        cols.addView(left, new LinearLayout.LayoutParams(0, -2, 1));
        left.addView(text("Nhập mã kích hoạt", 13, MUTED));
        final EditText in = new EditText(this);
        in.setHint("SBX-XXXX-XXXX-XXXX"); in.setSingleLine(true);
        in.setTextSize(20); in.setTypeface(Typeface.MONOSPACE);
        in.setTextColor(TEXT); in.setHintTextColor(MUTED);
        // Input forces capital letters and turns off suggestions for typing codes.
        in.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        left.addView(in, new LinearLayout.LayoutParams(-1, -2));
        final TextView msg = text("", 14, DANGER);
        msg.setPadding(0, dp(8), 0, dp(4));
        left.addView(msg);
        LinearLayout btns = new LinearLayout(this);
        left.addView(btns);
        final TextView act = btn("Kích hoạt", ACCENT, 0xFF04121F, 15, null);
        final TextView trial = btn("Dùng thử", PANEL2, TEXT, 15, null);
        btns.addView(act, new LinearLayout.LayoutParams(dp(150), dp(46)));
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(dp(150), dp(46));
        tp.leftMargin = dp(12);
        btns.addView(trial, tp);
        TextView note = text("Mỗi mã dùng cho 1 thiết bị. Cần kết nối mạng khi kích hoạt lần đầu.", 12, MUTED);
        note.setPadding(0, dp(14), 0, 0);
        left.addView(note);

        // xong thi ve lai trang thai moi
        Runnable reload = () -> { refresh(); showActivation(); };
        // Empty codes stop with a message; otherwise both buttons are disabled until the server
        // callback re-enables them.
        act.setOnClickListener(v -> {
            String code = in.getText().toString().trim();
            if (code.isEmpty()) { msg.setText("Hãy nhập mã kích hoạt"); return; }
            msg.setTextColor(MUTED); msg.setText("Đang kích hoạt...");
            act.setEnabled(false); trial.setEnabled(false);
            License.activate(app, code, resp -> {
                act.setEnabled(true); trial.setEnabled(true);
                // On success the main screen repaints and the page is rebuilt with the new status;
                // failures show the mapped error in red.
                if (resp.optInt("_status") == 200) { toast("Kích hoạt thành công"); reload.run(); return; }
                msg.setTextColor(DANGER);
                msg.setText(License.errText(resp.optString("error", "network")));
            });
        });
        // Trial request follows the same disable, callback, re-enable flow as activation.
        trial.setOnClickListener(v -> {
            msg.setTextColor(MUTED); msg.setText("Đang cấp bản dùng thử...");
            act.setEnabled(false); trial.setEnabled(false);
            License.trial(app, resp -> {
                act.setEnabled(true); trial.setEnabled(true);
                if (resp.optInt("_status") == 200) { toast("Đã bật dùng thử"); reload.run(); return; }
                msg.setTextColor(DANGER);
                msg.setText(License.errText(resp.optString("error", "network")));
            });
        });

        // cot phai: trang thai
        LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(22), dp(16), dp(22), dp(16));
        GradientDrawable cg = new GradientDrawable();
        cg.setColor(PANEL); cg.setCornerRadius(dp(12));
        card.setBackground(cg);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1);
        cp.leftMargin = dp(32);
        cols.addView(card, cp);
        card.addView(text("TRẠNG THÁI", 12, MUTED));
        // Status is green when the license is valid and red otherwise.
        TextView stt = text(License.describe(li), 18, li.valid ? 0xFF3FB950 : DANGER);
        stt.setTypeface(Typeface.DEFAULT_BOLD);
        stt.setPadding(0, dp(4), 0, dp(8));
        card.addView(stt);
        // Expiry is shown only for a valid license with a non-zero exp; exp is multiplied by 1000,
        // so it is taken as seconds and converted to milliseconds.
        if (li.valid && li.exp != 0L)
            card.addView(text("Hết hạn: "
                    + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(li.exp * 1000L)), 14, TEXT));
        card.addView(text("Mã thiết bị: " + License.shortId(License.deviceId(this)), 14, TEXT));
        card.addView(text("Phiên bản: " + Sys.versionName(this) + " (build " + Sys.versionCode(this) + ")",
                14, MUTED));
        // Refresh button appears only when a license is stored; it forces a server check and
        // rebuilds the page 2.5 seconds later.
        if (st.license != null) {
            TextView rf = btn("Làm mới giấy phép", PANEL2, TEXT, 13, v -> {
                License.refresh(app, true);
                toast("Đang kiểm tra với máy chủ...");
                app.ui.postDelayed(() -> { refresh(); showActivation(); }, 2500);
            });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, dp(40));
            rp.topMargin = dp(12);
            card.addView(rf, rp);
        }
        showOverlay(h);
    }

    // ================================================================ icons (ve tay)

    static final class Ico extends View {
        /**
         * Icon kinds; onDraw handles each named kind and falls to the three-bar menu drawing for
         * MENU or any unknown value.
         */
        static final int MINUS = 0, PLUS = 1, SWAP = 2, FULL = 3, CLOSE = 4,
                MENU = 5, GRID = 6, GEAR = 7, LAYOUT = 8;
        /**
         * Each icon keeps its own anti-aliased paint with round caps and joins, so strokes end in
         * rounded tips.
         */
        final int kind, color; final Paint pt = new Paint(Paint.ANTI_ALIAS_FLAG);
        Ico(Context c, int kind, int color) {
            super(c); this.kind = kind; this.color = color;
            pt.setStyle(Paint.Style.STROKE); pt.setStrokeCap(Paint.Cap.ROUND); pt.setStrokeJoin(Paint.Join.ROUND);
        }
        @Override protected void onDraw(Canvas cv) {
            // Sizes scale with the smaller side: for a 100×60 view s is 12 and the stroke is
            // max(3, 4.5) = 4.5 pixels, with shapes centered.
            float w = getWidth(), h = getHeight(), s = Math.min(w, h) * 0.20f;
            float cx = w / 2, cy = h / 2;
            pt.setColor(color);
            pt.setStrokeWidth(Math.max(3f, Math.min(w, h) * 0.075f));
            switch (kind) {
                case MINUS: cv.drawLine(cx - s, cy, cx + s, cy, pt); break;
                case PLUS:
                    cv.drawLine(cx - s, cy, cx + s, cy, pt);
                    cv.drawLine(cx, cy - s, cx, cy + s, pt); break;
                case GRID: {
                    // luoi o vuong 2x2 - dung cho nut app
                    float q = s * 0.45f, g = s * 0.85f;
                    pt.setStyle(Paint.Style.FILL);
                    for (int a = -1; a <= 1; a += 2)
                        for (int b = -1; b <= 1; b += 2)
                            cv.drawRoundRect(cx + a * g - q, cy + b * g - q,
                                    cx + a * g + q, cy + b * g + q, q * 0.3f, q * 0.3f, pt);
                    // Style is reset to STROKE after filling so the paint is left in its default
                    // state.
                    pt.setStyle(Paint.Style.STROKE);
                    break;
                }
                case GEAR: {
                    // banh rang 8 rang
                    float r = s * 1.15f;
                    cv.drawCircle(cx, cy, r, pt);
                    cv.drawCircle(cx, cy, s * 0.45f, pt);
                    for (int i = 0; i < 8; i++) {
                        double a = i * Math.PI / 4;
                        cv.drawLine(cx + (float) Math.cos(a) * r, cy + (float) Math.sin(a) * r,
                                cx + (float) Math.cos(a) * (r + s * 0.4f), cy + (float) Math.sin(a) * (r + s * 0.4f), pt);
                    }
                    break;
                }
                case LAYOUT: {
                    // khung chu nhat co vach chia: the hien chia o / bo cuc
                    float rd = s * 1.25f, rh = rd * 0.85f;
                    cv.drawRoundRect(cx - rd, cy - rh, cx + rd, cy + rh,
                            s * 0.3f, s * 0.3f, pt);
                    cv.drawLine(cx + rd * 0.2f, cy - rh, cx + rd * 0.2f, cy + rh, pt);
                    break;
                }
                case SWAP: {
                    // hai mui ten nguoc chieu
                    float y = s * 0.45f;
                    cv.drawLine(cx - s, cy - y, cx + s, cy - y, pt);
                    cv.drawLine(cx + s - y, cy - y - y, cx + s, cy - y, pt);
                    cv.drawLine(cx + s - y, cy - y + y, cx + s, cy - y, pt);
                    cv.drawLine(cx + s, cy + y, cx - s, cy + y, pt);
                    cv.drawLine(cx - s + y, cy + y - y, cx - s, cy + y, pt);
                    cv.drawLine(cx - s + y, cy + y + y, cx - s, cy + y, pt);
                    break;
                }
                case FULL: {
                    // Four corner brackets, each with legs of length k = 0.55s, marking the
                    // corners of a square.
                    float k = s * 0.55f;
                    Path p = new Path();
                    p.moveTo(cx - s, cy - s + k); p.lineTo(cx - s, cy - s); p.lineTo(cx - s + k, cy - s);
                    p.moveTo(cx + s - k, cy - s); p.lineTo(cx + s, cy - s); p.lineTo(cx + s, cy - s + k);
                    p.moveTo(cx + s, cy + s - k); p.lineTo(cx + s, cy + s); p.lineTo(cx + s - k, cy + s);
                    p.moveTo(cx - s + k, cy + s); p.lineTo(cx - s, cy + s); p.lineTo(cx - s, cy + s - k);
                    cv.drawPath(p, pt); break;
                }
                case CLOSE:
                    cv.drawLine(cx - s, cy - s, cx + s, cy + s, pt);
                    cv.drawLine(cx - s, cy + s, cx + s, cy - s, pt); break;
                default: {
                    // 3 gach ngang - nut mo menu
                    float g = s * 0.8f;
                    cv.drawLine(cx - s, cy - g, cx + s, cy - g, pt);
                    cv.drawLine(cx - s, cy, cx + s, cy, pt);
                    cv.drawLine(cx - s, cy + g, cx + s, cy + g, pt);
                    break;
                }
            }
        }
    }

    // ================================================================ types

    static final class AppEntry { String pkg, label; Drawable icon; }

    /** Quan ly view cua 1 o. Moi o la mot SurfaceView de Pane ve len. */
    static final class PaneUi {
        LinearLayout box;
        ImageView icon;
        /**
         * empty, fsMsg and lock share the body with the surface; refresh decides which of them are
         * visible.
         */
        TextView title, scale, empty, fsMsg, lock;
        FrameLayout body;
        SurfaceView sv;
    }
}
