/*
 * Runs one app inside a private virtual display and shows it in a SurfaceView, keeping the display
 * alive when the view goes away. attach() registers the SurfaceHolder callbacks. The first
 * surfaceChanged with a real size creates the display, and later calls resize it or hand it the
 * new Surface. detach() and surfaceDestroyed park the display on a throwaway ImageReader. open()
 * may be called before the display exists: the package is held in pending and launched once
 * createDisplay succeeds. Input reaches the app through touch() and key(), and the other pane's
 * display is checked so its tasks are not pulled away.
 */
package com.norderex.splitbox;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Một ô: chạy một app trong display ảo riêng, vẽ lên SurfaceView của ô đó.
 * Display ảo được tạo khi Surface của ô có kích thước lần đầu.
 */
final class Pane implements SurfaceHolder.Callback {

    final App app;
    /**
     * Index into app.store arrays for this pane. app.panes[1 - idx] is treated as the other pane,
     * so the code assumes exactly two panes.
     */
    final int idx;

    /** Id của display ảo, -1 khi chưa tạo. */
    int displayId = Display.INVALID_DISPLAY;

    /** null khi chưa tạo display ảo. */
    VirtualDisplay vd;
    /** null khi ô chưa gắn view. */
    SurfaceView sv;
    /**
     * Last positive surface size. It stays 0 until the first surfaceChanged with a real size, and
     * parkSurface and applyDpi reuse it.
     */
    int w, h;
    /** Số lần chạm đã ghi log. */
    private int injectLogged;
    /**
     * Package requested before the display existed. createDisplay launches it in preference to the
     * stored package, and clear() drops it.
     */
    private String pending;

    Pane(App app, int idx) {
        this.app = app;
        this.idx = idx;
    }

    /**
     * Set when goFullscreen moves or launches the app on the default display. open, clear and
     * restoreFromFullscreen reset it.
     */
    boolean fullscreen;

    String pkg() { return app.store.pkg[idx]; }

    int dpi() {
        int devDpi = app.getResources().getConfiguration().densityDpi;
        // Scales the device density by the stored percent using integer math, with a floor of 80.
        // For example, 440 dpi at 50% gives 220, and 160 dpi at 40% gives 64, which is raised to
        // 80.
        return Math.max(80, devDpi * app.store.scale[idx] / 100);
    }

    /** Bộ cờ đã dùng khi tạo display ảo. */
    int flagsUsed;

    /** Tóm tắt trạng thái để in vào log. */
    String describe() {
        return "pane" + idx + ": pkg=" + pkg() + " vd=" + (vd != null) + " display=" + displayId
                + " size=" + w + "x" + h + " dpi=" + (vd != null ? dpi() : 0)
                + " flags=0x" + Integer.toHexString(flagsUsed)
                + " fullscreen=" + fullscreen + " err=" + error;
    }

    void attach(SurfaceView next) {
        // Drops callbacks from the previous view so its surface events no longer drive this pane.
        if (sv != null && sv != next) sv.getHolder().removeCallback(this);
        sv = next;
        // Removing before adding keeps a re-attached view from registering this callback twice.
        next.getHolder().removeCallback(this);
        next.getHolder().addCallback(this);
        // Surface có thể đã sẵn sàng trước khi gắn callback.
        Logx.log("PANE" + idx, "attach surface valid=" + next.getHolder().getSurface().isValid()
                + " view=" + next.getWidth() + "x" + next.getHeight());
        // A surface that was already valid before the callback was added gets no change event, so
        // it is replayed here. surfaceChanged ignores the format argument.
        if (next.getHolder().getSurface().isValid() && next.getWidth() > 0) {
            surfaceChanged(next.getHolder(), 1, next.getWidth(), next.getHeight());
        }
    }

    /** Gỡ view khỏi ô; display ảo được giữ sống bằng ImageReader. */
    void detach(SurfaceView gone) {
        // A detach for a view that is not current is ignored, so a late detach of an old view
        // after attach(next) leaves the new view wired.
        if (sv != null && sv == gone) {
            sv.getHolder().removeCallback(this);
            sv = null;
            parkSurface();
        }
    }

    /** Gắn lại Surface hiện tại của view vào display ảo. */
    void resync() {
        if (sv == null || vd == null) return;
        Surface s = sv.getHolder().getSurface();
        if (s != null && s.isValid()) {
            try {
                vd.setSurface(s);
                // The placeholder reader is closed only after the display has accepted the real
                // Surface. If setSurface throws, the placeholder stays.
                closeKeep();
            } catch (Throwable t) {
                Logx.e("PANE" + idx, "resync loi", t);
            }
            Logx.log("PANE" + idx, "resync surface " + w + "x" + h);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) { }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int nw, int nh) {
        // Zero sizes are ignored, so w and h never drop back to 0 once known.
        if (nw <= 0 || nh <= 0) return;
        // resize runs only on a real size change. A same-size change only swaps the Surface.
        boolean resized = nw != w || nh != h;
        w = nw; h = nh;
        Logx.log("PANE" + idx, "surfaceChanged " + w + "x" + h + " vd=" + (vd != null));
        Surface s = holder.getSurface();
        if (vd == null) {
            // First usable surface: the display is created at this size. No placeholder can exist
            // yet, because parkSurface needs a display.
            createDisplay(s);
            return;
        }
        try {
            if (resized) vd.resize(w, h, dpi());
            vd.setSurface(s);
        } catch (Throwable t) {
            Logx.e("PANE" + idx, "resize/setSurface loi", t);
        }
        closeKeep(); // đã có Surface thật, bỏ ImageReader giữ chỗ
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Parks the display instead of releasing it, so the app inside keeps running while no view
        // shows it.
        parkSurface();
    }

    private HandlerThread keepThread;
    private Handler keepH;

    /**
     * Khi mất Surface của view: chuyển display ảo sang một ImageReader bỏ khung hình đi,
     * để display vẫn sống.
     */
    private void parkSurface() {
        if (vd == null) return;
        try {
            // Chưa có kích thước: chỉ tháo Surface.
            if (w <= 0 || h <= 0) {
                // Without a size no ImageReader can be built, so the display is simply left with
                // no Surface.
                vd.setSurface(null);
                return;
            }
            // One handler thread is started on first use and reused for every placeholder reader's
            // callbacks.
            if (keepThread == null) {
                keepThread = new HandlerThread("SplitBox-keep");
                keepThread.start();
                keepH = new Handler(keepThread.getLooper());
            }
            // Two-image RGBA reader at the pane size. The listener acquires and closes the newest
            // frame at once, so the display always has a free buffer to draw into.
            ImageReader ir = ImageReader.newInstance(w, h, PixelFormat.RGBA_8888, 2);
            ir.setOnImageAvailableListener(r -> {
                try { Image im = r.acquireLatestImage(); if (im != null) im.close(); }
                catch (Throwable ignored) { }
            }, keepH);
            vd.setSurface(ir.getSurface());
            // The display is moved to the new reader before the old one is closed, so it never
            // points at a closed Surface.
            ImageReader old = keep;
            keep = ir;
            if (old != null) old.close();
            Logx.log("PANE" + idx, "mat surface -> giu display bang ImageReader");
        } catch (Throwable t) {
            Logx.e("PANE" + idx, "parkSurface loi", t);
        }
    }

    private ImageReader keep;
    private void closeKeep() {
        if (keep != null) {
            try { keep.close(); } catch (Throwable ignored) { }
            keep = null;
        }
    }

    /**
     * Last user-facing failure text, shown by describe(). It is cleared when a display is created
     * or an app starts.
     */
    String error;
    /** Các bộ cờ thử lần lượt khi tạo display ảo; bộ đầu tiên thành công được dùng. */
    private static final int[] FLAG_TRIES = {
            1 | 4 | 8 | 64 | 256 | 1024 | 4096,
            1 | 8 | 64 | 256 | 1024 | 4096,
            1 | 8 | 64 | 256 | 1024,
            1 | 8 | 64 | 256,
            8 | 64 | 256,
    };

    /**
     * Tries each set in FLAG_TRIES in order and keeps the first display created. A null result or
     * an exception moves on to the next set, and break stops at the first success. If all five
     * sets fail, error is set and nothing is launched.
     */
    private void createDisplay(Surface surface) {
        DisplayManager dm = (DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE);
        error = null;
        for (int f : FLAG_TRIES) {
            try {
                VirtualDisplay created = dm.createVirtualDisplay(
                        "SplitBox-pane-" + idx, w, h, dpi(), surface, f);
                if (created != null) {
                    vd = created;
                    flagsUsed = f;
                    // displayId is the target that open, touch, key and the task checks use for
                    // this pane.
                    displayId = created.getDisplay().getDisplayId();
                    Logx.log("PANE" + idx, "Tao display OK id=" + displayId
                            + " " + w + "x" + h + " dpi=" + dpi() + " flags=0x" + Integer.toHexString(f));
                    break;
                }
                Logx.log("PANE" + idx, "createVirtualDisplay flags=0x"
                        + Integer.toHexString(f) + " tra ve null");
            } catch (Throwable t) {
                Logx.log("PANE" + idx, "createVirtualDisplay flags=0x"
                        + Integer.toHexString(f) + " loi: " + t);
            }
        }
        if (vd == null) {
            error = "Khong tao duoc man hinh ao";
            Logx.log("PANE" + idx, error);
            return;
        }
        Sys.imeLocal(displayId);
        // Mở app đang chờ, hoặc app đã lưu cho ô này, sau một nhịp.
        String restore = pending != null ? pending : pkg();
        // pending is consumed here. If a display is created again later, it falls back to the
        // stored package.
        pending = null;
        if (restore != null) {
            // Launches through open(), so the existing-task move and the follow-up checks apply to
            // restored apps too.
            app.ui.postDelayed(() -> open(restore), AUTO_OPEN_DELAY_MS);
        }
    }

    // Chờ trước khi tự mở app trên display vừa tạo.
    private static final long AUTO_OPEN_DELAY_MS = 500;

    /** Áp mật độ đã chỉnh cho display ảo đang chạy. */
    void applyDpi() {
        // Keeps the current size and changes only the density. Does nothing until a display
        // exists.
        if (vd == null) return;
        try {
            vd.resize(w, h, dpi());
        } catch (Throwable t) {
            Logx.e("PANE" + idx, "applyDpi loi", t);
        }
    }

    void open(String p) {
        fullscreen = false;
        if (vd == null) {
            // Only the latest request is kept. A second open before the display exists replaces
            // the first.
            pending = p;
            Logx.log("PANE" + idx, "display chua san sang, hoan mo " + p);
            return;
        }
        Sys.grantDefaults(app, p);

        // Nếu app đang chạy ở nơi khác (không phải ô này hay ô kia), chuyển task của nó vào ô này.
        Pane other = app.panes[1 - idx];
        Sys.TaskRec existing = null;
        for (Sys.TaskRec t : Sys.tasks()) {
            // Tasks already on either pane's display are skipped, so the other pane's app is never
            // taken. Only the first match elsewhere is moved.
            if (p.equals(t.pkg) && t.display != displayId && t.display != other.displayId) {
                existing = t;
                break;
            }
        }
        if (existing != null) {
            Logx.log("PANE" + idx, "app " + p + " dang chay o " + existing + " -> chuyen vao display " + displayId);
            // If the move fails, the code falls through and launches the app normally.
            if (Sys.moveTask(existing.id, displayId)) {
                scheduleVerify(p, 0);
                return;
            }
        }

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(p);
        if (intent == null) {
            error = "App khong co man hinh mo";
            Logx.log("PANE" + idx, "getLaunchIntentForPackage(" + p + ") = null");
            return;
        }
        // NEW_TASK is required when starting from a non-activity context. RESET_TASK_IF_NEEDED
        // brings an existing task forward the way a launcher start does.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setLaunchDisplayId(displayId);
            app.startActivity(intent, opts.toBundle());
            Logx.log("PANE" + idx, "startActivity " + p + " tren display " + displayId);
            error = null;
        } catch (Throwable t) {
            // The message depends on whether Sys reports system privileges.
            error = Sys.isSystem() ? "Khong mo duoc app vao o" : "Chua co quyen he thong";
            Logx.e("PANE" + idx, "startActivity " + p + " loi", t);
            return;
        }
        scheduleVerify(p, 0);
    }

    /**
     * Kiểm tra sau một lúc xem task của app đã nằm trong ô chưa; nếu đang ở display khác
     * (không phải ô kia) thì chuyển vào, thử lại tối đa 3 lần.
     */
    private void scheduleVerify(final String p, final int attempt) {
        app.ui.postDelayed(() -> {
            if (!p.equals(pkg())) return; // ô đã đổi sang app khác
            Sys.TaskRec here = null, elsewhere = null;
            for (Sys.TaskRec t : Sys.tasks()) {
                if (!p.equals(t.pkg)) continue;
                // If several matching tasks are outside this display, the last one listed is kept
                // as elsewhere.
                if (t.display == displayId) here = t; else elsewhere = t;
            }
            Logx.log("PANE" + idx, "kiem tra " + p + " lan " + attempt
                    + ": trong o=" + here + " noi khac=" + elsewhere);
            if (here != null) return;
            // A task sitting on the other pane's display is left there. Only tasks on other
            // displays are pulled in.
            if (elsewhere != null && elsewhere.display != app.panes[1 - idx].displayId) {
                Sys.moveTask(elsewhere.id, displayId);
            }
            // Attempts 0 to 3 give four checks: the first after 1500 ms and the rest 2000 ms
            // apart, so the last runs about 7.5 s after the first was posted.
            if (attempt < 3) scheduleVerify(p, attempt + 1);
        }, attempt == 0 ? 1500 : 2000);
    }

    /**
     * Chuyển app của ô này sang màn hình chính: chuyển task đang nằm trên display của ô,
     * nếu không được thì mở app trên màn hình chính.
     */
    void goFullscreen() {
        String p = pkg();
        if (p == null) return;
        // Chỉ lấy task của app nằm trên display ảo của ô này.
        Sys.TaskRec t = null;
        for (Sys.TaskRec r : Sys.tasks()) {
            // If more than one task matches, the last one in the list is used.
            if (p.equals(r.pkg) && r.display == displayId) t = r;
        }
        // When no task is on this display, or the move fails, the app is launched on the default
        // display instead. fullscreen is set only if one of the two succeeds.
        if (t != null && Sys.moveTask(t.id, Display.DEFAULT_DISPLAY)) {
            fullscreen = true;
            return;
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(p);
        if (intent == null) return;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
            app.startActivity(intent, opts.toBundle());
            fullscreen = true;
        } catch (Throwable th) {
            Logx.e("PANE" + idx, "mo toan man hinh loi", th);
        }
    }

    /** Chuyển app đã đưa ra màn hình chính trở lại display ảo của ô này. */
    void restoreFromFullscreen() {
        // Needs both an earlier goFullscreen and a live display.
        if (!fullscreen || vd == null) return;
        String p = pkg();
        // Cleared before the search, so fullscreen mode ends even when no task is found.
        fullscreen = false;
        if (p == null) return;
        for (Sys.TaskRec t : Sys.tasks()) {
            // Only the first matching task on the default display is moved back.
            if (p.equals(t.pkg) && t.display == Display.DEFAULT_DISPLAY) {
                Sys.moveTask(t.id, displayId);
                Logx.log("PANE" + idx, "dua " + p + " ve o");
                return;
            }
        }
    }

    void clear() {
        String owner = pkg();
        // Xoá các task trên display ảo của ô này; task nào không xoá được thì dừng hẳn app.
        if (vd != null) {
            for (Sys.TaskRec t : Sys.tasksOn(displayId)) {
                // When removeTask reports failure, the task's package is force-stopped instead.
                if (!Sys.removeTask(t.id) && t.pkg != null) Sys.forceStop(app, t.pkg);
            }
        }
        fullscreen = false;
        // Clearing pending stops a display created later from launching a package requested before
        // the clear.
        pending = null;
        Logx.log("PANE" + idx, "go app " + owner);
    }

    /**
     * Chuyển chạm vào display ảo. touchMode 0: chép nguyên sự kiện; khác 0: dựng lại sự kiện
     * với nguồn touchscreen; touchMode 2 còn focus task của ô khi bắt đầu chạm.
     */
    void touch(MotionEvent in) {
        if (vd == null) return;
        int mode = app.store.touchMode;
        MotionEvent ev;
        if (mode == 0) {
            // Mode 0 copies the event as is, keeping its coordinates and device.
            ev = MotionEvent.obtain(in);
        } else {
            int n = in.getPointerCount();
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords    = new MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                props[i] = new MotionEvent.PointerProperties();
                in.getPointerProperties(i, props[i]);
                coords[i] = new MotionEvent.PointerCoords();
                in.getPointerCoords(i, coords[i]);
            }
            // Rebuilds the event from per-pointer properties and coordinates, with precision 1,
            // device id 0 and flags 0.
            ev = MotionEvent.obtain(in.getDownTime(), in.getEventTime(), in.getAction(), n,
                    props, coords, in.getMetaState(), in.getButtonState(), 1f, 1f, 0,
                    in.getEdgeFlags(), InputDevice.SOURCE_TOUCHSCREEN, 0);
        }
        try {
            // Both paths end up with the touchscreen source, so even a copied mouse or stylus
            // event arrives as touch.
            ev.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            // Focus is requested only on the first finger down, not on moves or later pointers.
            if (mode == 2 && in.getActionMasked() == MotionEvent.ACTION_DOWN) {
                for (Sys.TaskRec t : Sys.tasksOn(displayId)) {
                    Sys.focusTask(t.id);
                }
            }
            boolean ok = Sys.injectEvent(app, ev, displayId);
            // Only the first 30 downs per pane are logged, which keeps log volume bounded in long
            // sessions.
            if (in.getActionMasked() == MotionEvent.ACTION_DOWN && injectLogged < 30) {
                injectLogged++;
                Logx.log("PANE" + idx, "cham[" + mode + "] (" + (int) in.getX() + "," + (int) in.getY()
                        + ") -> display " + displayId + " ket qua=" + ok);
            }
        } finally {
            // The event obtained here is recycled even if injection throws. The caller's event is
            // left untouched.
            ev.recycle();
        }
    }

    /** Gửi một lần nhấn phím (xuống rồi lên) vào display ảo. */
    void key(int keyCode) {
        if (vd == null) return;
        long now = SystemClock.uptimeMillis();
        // i doubles as the action: 0 is ACTION_DOWN and 1 is ACTION_UP. Both events share one
        // timestamp and have a repeat count of 0.
        for (int i = 0; i < 2; i++) {
            KeyEvent e = new KeyEvent(now, now, i,
                    keyCode, 0, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0,
                    KeyEvent.FLAG_FROM_SYSTEM | KeyEvent.FLAG_VIRTUAL_HARD_KEY,
                    InputDevice.SOURCE_KEYBOARD);
            Sys.injectEvent(app, e, displayId);
        }
    }

    /** Giải phóng display ảo, ImageReader giữ chỗ và luồng của nó. */
    void release() {
        try {
            if (vd != null) vd.release();
        } catch (Throwable ignored) {
        }
        // vd is cleared even if release throws, so a later surfaceChanged creates a fresh display.
        vd = null;
        closeKeep();
        if (keepThread != null) { keepThread.quitSafely(); keepThread = null; keepH = null; }
    }
}
