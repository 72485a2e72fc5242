/*
 * Holds process-wide state: a single instance reachable through get(), the loaded Store, two Pane
 * objects built with index 0 and 1, and a main-thread Handler that runs every delayed job here. On
 * creation it applies a named startup preset, schedules a license refresh after 15 seconds and,
 * only within five minutes of boot, launches each background package in turn. dumpState gathers
 * the same pieces into text for diagnosis.
 */
package com.norderex.splitbox;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Lớp Application: giữ cấu hình (Store) và hai panel, sống theo tiến trình.
 *
 * panes[i] được tạo với chỉ số i (0 = bên trái, 1 = bên phải).
 */
public class App extends Application {

    /**
     * Assigned in onCreate, so get() returns null until the Application has been created.
     */
    private static App inst;

    static App get() { return inst; }

    Store store;
    final Pane[] panes = new Pane[2];
    /** Handler chạy trên luồng chính. */
    final Handler ui = new Handler(Looper.getMainLooper());

    /** Chạy khi trạng thái giấy phép thay đổi. */
    Runnable onLicense;

    /**
     * Runs the callback on the calling thread; License.refresh calls this from a result posted
     * through ui, so it runs on the main thread there.
     */
    void notifyLicenseChanged() {
        if (onLicense != null) onLicense.run();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so App.get() is non-null for everything that follows in onCreate.
        inst = this;
        Logx.init(this);
        store = new Store(this);
        panes[0] = new Pane(this, 0);
        panes[1] = new Pane(this, 1);
        Logx.log("APP", "uid=" + android.os.Process.myUid()
                + " system=" + Sys.isSystem()
                + " homeHolder=" + Sys.homeHolder(this));
        // Áp dụng bộ cài đặt sẵn đã chọn cho lúc khởi động.
        if (store.startupPreset != null) {
            // The loop does not stop at a match, so if several presets share the name the last one
            // wins. The ratio passes through Store.snap instead of being copied raw, and the
            // changes stay in memory because nothing is saved here.
            for (Store.Preset p : store.presets) {
                if (p.name.equals(store.startupPreset)) {
                    store.pkg[0] = p.left; store.pkg[1] = p.right;
                    store.ratio = Store.snap(p.ratio);
                    store.single = p.single;
                    Logx.log("APP", "ap dung bo cai san khi bat may: " + p.name);
                }
            }
        }
        // Làm mới giấy phép sau 15 giây.
        ui.postDelayed(new Runnable() {
            // With force false, refresh returns at once when no license is stored or the last
            // verify was under 20 hours ago.
            @Override public void run() { License.refresh(App.this, false); }
        }, 15_000);
        // Máy vừa khởi động (dưới 5 phút): lần lượt mở các ứng dụng chạy nền,
        // cách nhau 2,5 giây.
        if (android.os.SystemClock.elapsedRealtime() < 300_000L
                && !store.bg.isEmpty()) {
            // The first launch comes 4 s after onCreate and the rest follow 2.5 s apart, so three
            // packages fire at 4000, 6500 and 9000 ms.
            long delay = 4000L;
            for (final String pkg : store.bg) {
                ui.postDelayed(new Runnable() {
                    @Override public void run() { startBackground(pkg); }
                }, delay);
                delay += 2500L;
            }
        }
    }

    /** Mở một ứng dụng trên màn hình 0 rồi quay về màn hình chính của app. */
    private void startBackground(String pkg) {
        // Each launch runs in its own posted Runnable, and everything is caught so an exception
        // never escapes onto the main looper.
        try {
            Sys.prepareBackground(this, pkg);
            android.content.Intent it = getPackageManager()
                    .getLaunchIntentForPackage(pkg);
            // A package without a launchable activity is skipped silently.
            if (it == null) return;
            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            android.app.ActivityOptions o = android.app.ActivityOptions.makeBasic();
            o.setLaunchDisplayId(android.view.Display.DEFAULT_DISPLAY);
            startActivity(it, o.toBundle());
            Logx.log("APP", "chay nen: " + pkg);
            // Sau 2 giây, đưa màn hình chính của app này lên lại.
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    // This HOME intent is restricted to this package, so it brings this app's own
                    // home activity back on top 2 s after each background launch.
                    startActivity(new android.content.Intent(
                            android.content.Intent.ACTION_MAIN)
                            .addCategory(android.content.Intent.CATEGORY_HOME)
                            .setPackage(getPackageName())
                            .addFlags(android.content.Intent
                                    .FLAG_ACTIVITY_NEW_TASK));
                }
            }, 2000L);
        } catch (Throwable e) {
            Logx.e("APP", "chay nen " + pkg + " loi", e);
        }
    }

    /**
     * Ảnh trạng thái để chẩn đoán: uid, cấu hình, các panel,
     * các màn hình và danh sách task.
     */
    String dumpState() {
        StringBuilder sb = new StringBuilder();
        sb.append("==== trang thai ====\n");
        sb.append("uid=").append(android.os.Process.myUid())
          .append(" system=").append(Sys.isSystem())
          .append(" homeHolder=").append(Sys.homeHolder(this)).append('\n');
        sb.append("store: left=").append(store.pkg[0])
          .append(" right=").append(store.pkg[1])
          .append(" ratio=").append(store.ratio)
          .append(" single=").append(store.single)
          .append(" scale=").append(store.scale[0]).append('/').append(store.scale[1])
          .append(" dock=").append(store.dock).append('\n');
        for (Pane pane : panes) sb.append(pane.describe()).append('\n');
        // Display lookup is wrapped so that a failure becomes one line in the dump instead of
        // losing the whole report.
        try {
            android.hardware.display.DisplayManager dm =
                    (android.hardware.display.DisplayManager)
                    getSystemService(Context.DISPLAY_SERVICE);
            for (android.view.Display d : dm.getDisplays())
                sb.append("display ").append(d).append('\n');
        } catch (Throwable t) { sb.append("displays loi: ").append(t).append('\n'); }
        java.util.List<Sys.TaskRec> tasks = Sys.tasks();
        sb.append("tasks (").append(tasks.size()).append("):\n");
        for (Sys.TaskRec t : tasks) sb.append("  ").append(t).append('\n');
        return sb.toString();
    }
}
