/*
 * The start of SplitBox on this machine; it is not a test, and the test command does not run it.
 * The host of this app is Android, and Robolectric stands in for it here: it creates App through
 * the manifest, and this class does the rest of the host's part. It launches MainActivity by its
 * HOME intent, gives each pane's SurfaceView a surface of its laid-out size (as the window system
 * would), then takes a person's actions, one a line, from standard input:
 *   install PKG LABEL   install a launchable app     tap TEXT[#n]   tap the n-th view showing TEXT
 *   hold TEXT[#n]       long-press it                type TEXT      type into the text field
 *   key NAME            press a key (BACK, ENTER…)   home           press Home (a new HOME intent)
 *   wait MS             let MS milliseconds pass
 * Drawn buttons are named by their kind: [GRID], [GEAR], [LAYOUT], [MENU], [PLUS]; a pane's
 * surface is [PANE1] or [PANE2], an app pinned in the dock [APP]. After the start and after each
 * action it writes target/screen.png and prints the texts of the visible layer (an open dialog,
 * else the top page), new toasts, and the activities started, with the display they go to. When
 * the app kills its own process, it is started again, as the system would.
 *   mvn -q test-compile exec:java
 * The tests drive the app through the same calls.
 */
package com.norderex.splitbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = Start.SurfaceShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static final String[] ICONS = {"MINUS", "PLUS", "SWAP", "FULL", "CLOSE", "MENU", "GRID", "GEAR", "LAYOUT"};
    static ActivityController<MainActivity> ctl;
    static int toasts;

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Start.class);
        if (!r.wasSuccessful()) System.err.println(r.getFailures().get(0).getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1); // Robolectric leaves worker threads behind
    }

    @Test public void run() throws Exception {
        launch();
        report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            String[] w = line.trim().split(" ", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "install": install(arg.split(" ", 2)[0], arg.contains(" ") ? arg.split(" ", 2)[1] : arg); break;
                case "tap": touch(find(arg), 50); break;
                case "hold": touch(find(arg), 700); break;
                case "type": type(arg); break;
                case "key": key(KeyEvent.keyCodeFromString("KEYCODE_" + arg)); break;
                case "home": ctl.newIntent(homeIntent()); break;
                case "wait": shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg))); break;
                default: System.out.println("?");
            }
            if (org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid())) restart();
            report();
        }
    }

    /** Holder whose Surface exists, as a device's does; Robolectric's own gives none. */
    @Implements(SurfaceView.class)
    public static class SurfaceShadow extends ShadowSurfaceView {
        final Surface surface = new Surface();
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };
        @Implementation protected SurfaceHolder getHolder() { return holder; }
        @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
    }

    static App app() { return (App) RuntimeEnvironment.getApplication(); }

    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app().getPackageName());
    }

    @SuppressWarnings("unchecked")
    static MainActivity launch() throws Exception {
        ResolveInfo ri = app().getPackageManager().resolveActivity(homeIntent(), 0);
        ctl = Robolectric.buildActivity((Class<MainActivity>) Class.forName(ri.activityInfo.name), homeIntent()).setup();
        settle();
        return ctl.get();
    }

    /** The system starts a killed process again: App is created anew, then home is launched. */
    static void restart() throws Exception {
        org.robolectric.shadows.ShadowProcess.reset();
        ctl.pause().stop().destroy();
        for (Pane p : app().panes) p.release(); // the dying process takes its displays with it
        app().onCreate();
        launch();
    }

    /** Installs a package with one launchable activity, as the device would have it. */
    static void install(String pkg, String label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(pi);
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(cn).applicationInfo = pi.applicationInfo;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(cn, f);
    }

    /** Runs what is due on the main thread until no worker of the app is busy, and gives surfaces. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            boolean wasBusy = busy(); // checked before idling, so what a worker posts as it ends still runs
            shadowOf(Looper.getMainLooper()).idle();
            for (Pane p : app().panes) {
                if (p.sv != null && p.sv.getWidth() > 0 && (p.sv.getWidth() != p.w || p.sv.getHeight() != p.h))
                    ((SurfaceShadow) Shadow.extract(p.sv)).holder
                            .emitSurfaceChanged(PixelFormat.RGBA_8888, p.sv.getWidth(), p.sv.getHeight());
            }
            if (!wasBusy) return;
            Thread.sleep(50);
        }
    }

    private static boolean busy() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey() != Thread.currentThread()) {
                if (e.getValue().length == 0 && !e.getKey().isDaemon() && e.getKey().isAlive()) return true; // started, not yet running
                for (StackTraceElement s : e.getValue())
                    if (s.getClassName().startsWith("com.norderex.splitbox") && !s.getClassName().equals(Start.class.getName()))
                        return true;
            }
        return false;
    }

    static Dialog dialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) top = d;
        return top;
    }

    /** The layer a person sees on top: the open dialog, else the top visible page of the activity. */
    static View layer() {
        Dialog d = dialog();
        if (d != null) return d.getWindow().getDecorView();
        ViewGroup root = (ViewGroup) ((ViewGroup) ctl.get().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = root.getChildCount() - 1; i > 0; i--)
            if (root.getChildAt(i).getVisibility() == View.VISIBLE) return root.getChildAt(i);
        return root.getChildAt(0);
    }

    static String name(View v) {
        if (v instanceof MainActivity.Ico) return "[" + ICONS[((MainActivity.Ico) v).kind] + "]";
        for (int i = 0; i < 2; i++) if (v == app().panes[i].sv) return "[PANE" + (i + 1) + "]";
        if (v instanceof android.widget.ImageView && v.hasOnClickListeners()) return "[APP]"; // an app pinned in the dock
        if (v instanceof EditText) return "[" + ((EditText) v).getText() + "|" + ((EditText) v).getHint() + "]";
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    static List<View> views(View v, List<View> out) {
        if (!v.isShown()) return out;
        if (!name(v).isEmpty()) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static List<String> texts() {
        List<String> out = new ArrayList<>();
        for (View v : views(layer(), new ArrayList<>())) out.add(name(v).replace('\n', ' '));
        return out;
    }

    /** The n-th visible view named TEXT (TEXT#n), or else the n-th whose name contains it. */
    static View find(String q) {
        int n = 1, at = q.lastIndexOf('#');
        if (at > 0 && q.substring(at + 1).matches("\\d+")) { n = Integer.parseInt(q.substring(at + 1)); q = q.substring(0, at); }
        List<View> all = views(layer(), new ArrayList<>()), exact = new ArrayList<>(), part = new ArrayList<>();
        for (View v : all) {
            String s = name(v).replace('\n', ' ');
            if (s.equals(q)) exact.add(v); else if (s.contains(q)) part.add(v);
        }
        exact.addAll(part);
        if (exact.size() < n) throw new IllegalArgumentException("không thấy \"" + q + "\" trên màn hình");
        return exact.get(n - 1);
    }

    /** A finger on the middle of the view for holdMs, on whatever lies on top there. */
    static void touch(View v, long holdMs) throws InterruptedException {
        for (View c = v; holdMs < 500 && c.getParent() instanceof View; c = (View) c.getParent())
            if (c.getParent() instanceof AdapterView) { // a list's first tap is lost without the window's touch mode
                AdapterView<?> a = (AdapterView<?>) c.getParent();
                int pos = a.getPositionForView(c);
                a.performItemClick(c, pos, a.getItemIdAtPosition(pos));
                settle();
                return;
            }
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        View root = v.getRootView();
        long t = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
        root.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        settle();
    }

    static void type(String s) {
        for (View v : views(layer(), new ArrayList<>()))
        if (v instanceof EditText) { ((EditText) v).setText(s); return; }
    }

    static void key(int code) throws InterruptedException {
        Dialog d = dialog();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, code);
            if (d != null) d.dispatchKeyEvent(e); else ctl.get().dispatchKeyEvent(e);
        }
        settle();
    }

    /** Writes target/screen.png and prints the visible texts, the dialog and any new toast. */
    static void report() throws Exception {
        settle();
        Activity a = ctl.get();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        root.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View dv = d.getWindow().getDecorView();
            c.translate((b.getWidth() - dv.getWidth()) / 2f, (b.getHeight() - dv.getHeight()) / 2f);
            dv.draw(c);
        }
        new File("target").mkdirs();
        try (FileOutputStream o = new FileOutputStream("target/screen.png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println((d != null ? "Hộp thoại: " : "Màn hình: ") + String.join(" | ", texts()));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast().replace('\n', ' '));
        }
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(app()).getNextStartedActivityForResult()) != null; )
            System.out.println("Mở: " + r.intent + " trên màn hình "
                    + (r.options == null ? "-" : android.app.ActivityOptions.fromBundle(r.options).getLaunchDisplayId()));
        System.out.flush();
    }
}
