/*
 * Wraps hidden Android system services, reached through reflection, for a split-screen launcher:
 * listing root tasks, moving and focusing or removing them, injecting input on a chosen display,
 * force-stopping apps, granting runtime permissions and app-ops, setting the IME display policy
 * and claiming the HOME role. ActivityTaskManager is looked up once and cached in shared static
 * state for all task calls. Every method catches its own Throwable and reports failure by
 * returning false, null, an empty list, a placeholder or by only logging, so callers never see an
 * exception. The permission and background helpers return at once unless the process runs as the
 * system uid.
 */
package com.norderex.splitbox;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Process;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Truy cập API ẩn của hệ thống (tasks, di chuyển màn, cấp quyền nền) qua
 * reflection, mỗi lệnh tự bắt lỗi riêng và ghi Log. Các lệnh cần quyền hệ
 * thống bị bỏ qua khi app không chạy với uid hệ thống.
 */
final class Sys {
    /**
     * Static helpers only; no instances are made.
     */
    private Sys() {}

    static final class TaskRec {
        int id, display;
        String pkg;
        /**
         * Set to 1 when numActivities cannot be read.
         */
        int num;
        @Override public String toString() {
            return "task#" + id + " d" + display + " " + pkg + " x" + num;
        }
    }

    /**
     * Process.SYSTEM_UID is the Android system uid (1000); the grant and background helpers
     * return at once for any other uid.
     */
    static boolean isSystem() { return Process.myUid() == Process.SYSTEM_UID; }

    /**
     * Set before the lookup so it runs at most once; if it fails, atm stays null for the rest of
     * the process.
     */
    private static boolean atmTried;
    private static Object atm;

    private static Object atm() {
        if (!atmTried) {
            atmTried = true;
            try {
                Class<?> c = Class.forName("android.app.ActivityTaskManager");
                atm = c.getMethod("getService").invoke(null);
            } catch (Throwable t) { Logx.e("SYS", "Khong lay duoc ActivityTaskManager", t); }
        }
        return atm;
    }

    /** Liệt kê toàn bộ root task trên mọi màn. */
    static List<TaskRec> tasks() {
        // The catch is outside the loop, so an error on one entry ends the scan and returns the
        // tasks read so far; a missing service or a non-List result gives an empty list.
        List<TaskRec> out = new ArrayList<>();
        try {
            Object a = atm();
            if (a == null) return out;
            Method m = a.getClass().getMethod("getAllRootTaskInfos");
            Object r = m.invoke(a);
            if (!(r instanceof List)) return out;
            for (Object info : (List<?>) r) {
                if (info == null) continue;
                Class<?> ti = info.getClass();
                TaskRec x = new TaskRec();
                x.id = ti.getField("taskId").getInt(info);
                x.display = ti.getField("displayId").getInt(info);
                Object base = ti.getField("baseActivity").get(info);
                Object top = ti.getField("topActivity").get(info);
                // Prefers baseActivity and falls back to topActivity; pkg stays null when both are
                // null.
                ComponentName cn = (ComponentName) (base != null ? base : top);
                x.pkg = cn != null ? cn.getPackageName() : null;
                try { x.num = ti.getField("numActivities").getInt(info); }
                catch (Throwable t) { x.num = 1; }
                out.add(x);
            }
        } catch (Throwable t) { Logx.e("SYS", "tasks() loi", t); }
        return out;
    }

    /**
     * Each call queries the system again through tasks(), so results are never cached.
     */
    static List<TaskRec> tasksOn(int display) {
        List<TaskRec> out = new ArrayList<>();
        for (TaskRec r : tasks()) if (r.display == display) out.add(r);
        return out;
    }

    /** Đẩy cả root task (id) sang màn khác. */
    static boolean moveTask(int taskId, int display) {
        // A null atm raises NullPointerException here, which is caught, so an unavailable service
        // also returns false.
        try {
            Object a = atm();
            a.getClass().getMethod("moveRootTaskToDisplay", int.class, int.class)
             .invoke(a, taskId, display);
            Logx.log("SYS", "moveRootTaskToDisplay(" + taskId + "," + display + ") OK");
            return true;
        } catch (Throwable t) {
            Logx.e("SYS", "moveRootTaskToDisplay(" + taskId + "," + display + ") loi", t);
            return false;
        }
    }

    /** Tên phiên bản của app ("?" nếu không đọc được). */
    static String versionName(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Throwable t) { return "?"; }
    }

    /** versionCode của app (0 nếu không đọc được). */
    static long versionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (Throwable t) { return 0; }
    }

    /** Đặt focus cho root task. */
    static boolean focusTask(int taskId) {
        try {
            Object a = atm();
            a.getClass().getMethod("setFocusedRootTask", int.class).invoke(a, taskId);
            return true;
        } catch (Throwable t) { Logx.e("SYS", "setFocusedRootTask(" + taskId + ") loi", t); return false; }
    }

    /** Xóa một root task. */
    static boolean removeTask(int taskId) {
        try {
            Object a = atm();
            a.getClass().getMethod("removeTask", int.class).invoke(a, taskId);
            return true;
        } catch (Throwable t) { Logx.e("SYS", "removeTask(" + taskId + ") loi", t); return false; }
    }

    /** Bơm sự kiện cảm ứng/phím vào đúng màn (qua InputManager.injectInputEvent). */
    private static Method setDisplayId, inject;

    /**
     * Both Method handles are looked up on first use and kept in statics for later calls.
     */
    static boolean injectEvent(android.content.Context ctx, android.view.InputEvent ev, int display) {
        try {
            if (setDisplayId == null)
                setDisplayId = android.view.InputEvent.class.getMethod("setDisplayId", int.class);
            if (inject == null)
                inject = android.hardware.input.InputManager.class
                        .getMethod("injectInputEvent", android.view.InputEvent.class, int.class);
            // Rewrites the event's display id in place, so the caller's event object is changed.
            setDisplayId.invoke(ev, display);
            Object im = ctx.getSystemService(android.hardware.input.InputManager.class);
            Object ok = inject.invoke(im, ev, 0); // INJECT_INPUT_EVENT_MODE_ASYNC
            // A result that is not a Boolean counts as success; only an explicit false fails.
            return !(ok instanceof Boolean) || (Boolean) ok;
        } catch (Throwable t) {
            // Logs only the first failure, so repeated injects without permission do not flood the
            // log.
            if (!injectWarned) { injectWarned = true; Logx.e("SYS", "Khong chuyen duoc cam ung/phim (thieu quyen INJECT_EVENTS?)", t); }
            return false;
        }
    }
    private static boolean injectWarned;

    /** Ép dừng một app. */
    static void forceStop(android.content.Context ctx, String pkg) {
        // Errors are only logged; the caller gets no result to check.
        try {
            android.app.ActivityManager.class.getMethod("forceStopPackage", String.class)
                    .invoke(ctx.getSystemService(android.app.ActivityManager.class), pkg);
            Logx.log("SYS", "forceStop " + pkg);
        } catch (Throwable t) { Logx.e("SYS", "forceStop loi", t); }
    }

    /**
     * Cấp sẵn các quyền vị trí và thông báo mà app có khai báo (chỉ khi chạy
     * với uid hệ thống).
     */
    static void grantDefaults(android.content.Context ctx, String pkg) {
        if (!isSystem()) return;
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            String[] req = pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            // requestedPermissions is null when the package declares none.
            if (req == null) return;
            Method grant = pm.getClass().getMethod("grantRuntimePermission",
                    String.class, String.class, android.os.UserHandle.class);
            for (String p : new String[] {
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.POST_NOTIFICATIONS" }) {
                boolean declared = false;
                // Grants only permissions the package itself requests, since granting an
                // undeclared one would fail.
                for (String r : req) if (p.equals(r)) { declared = true; break; }
                if (!declared) continue;
                // Each grant has its own try, so one failure does not block the remaining
                // permissions.
                try { grant.invoke(pm, pkg, p, Process.myUserHandle()); }
                catch (Throwable t) { Logx.log("SYS", "grant " + p + " cho " + pkg + " loi: " + t); }
            }
        } catch (Throwable t) { Logx.log("SYS", "grantDefaults " + pkg + ": " + t); }
    }

    /**
     * Cho bàn phím (IME) hiện trên chính màn có ô nhập: đặt policy
     * DISPLAY_IME_POLICY_LOCAL cho màn đó.
     */
    static void imeLocal(int display) {
        try {
            Class<?> gm = Class.forName("android.view.WindowManagerGlobal");
            // setDisplayImePolicy is called on the window manager service obtained here, not on
            // the ActivityTaskManager.
            Object iwm = gm.getMethod("getWindowManagerService").invoke(null);
            // DISPLAY_IME_POLICY_LOCAL = 0: bàn phím bật trên chính màn có ô nhập.
            iwm.getClass().getMethod("setDisplayImePolicy", int.class, int.class)
                    .invoke(iwm, display, 0);
        } catch (Throwable t) { Logx.log("SYS", "setDisplayImePolicy(" + display + ") loi: " + t); }
    }

    /**
     * Chuẩn bị cho app chạy nền: cấp quyền mặc định, vị trí nền, bỏ giới hạn
     * chạy nền và cho phép hiển thị trên app khác (chỉ khi chạy với uid hệ thống).
     */
    static void prepareBackground(android.content.Context ctx, String pkg) {
        if (!isSystem()) return;
        // grantDefaults checks isSystem again itself; here it covers fine and coarse location and
        // notifications.
        grantDefaults(ctx, pkg); // vị trí + thông báo

        // Quyền vị trí nền, cấp thẳng qua grantRuntimePermission nếu app có khai báo.
        try {
            android.content.pm.PackageManager pm = ctx.getPackageManager();
            // Background location is handled separately, after the grants above, and is also
            // granted only if declared.
            String[] req = pm.getPackageInfo(pkg, android.content.pm.PackageManager.GET_PERMISSIONS)
                    .requestedPermissions;
            if (req != null) {
                String p = "android.permission.ACCESS_BACKGROUND_LOCATION";
                for (String r : req) {
                    if (!p.equals(r)) continue;
                    pm.getClass().getMethod("grantRuntimePermission",
                            String.class, String.class, android.os.UserHandle.class)
                      .invoke(pm, pkg, p, Process.myUserHandle());
                }
            }
        } catch (Throwable t) { Logx.log("SYS", "bg location " + pkg + ": " + t); }

        // Runs even when the background-location step failed, since that step catches its own
        // errors.
        allowBackground(ctx, pkg);

        // Cho phép vẽ đè trên app khác (SYSTEM_ALERT_WINDOW) qua appops.
        try {
            // App-ops are keyed by uid and package together, so the target package's uid is looked
            // up first.
            int uid = ctx.getPackageManager().getApplicationInfo(pkg, 0).uid;
            android.app.AppOpsManager ao = ctx.getSystemService(android.app.AppOpsManager.class);
            Method set = android.app.AppOpsManager.class.getMethod("setMode",
                    String.class, int.class, String.class, int.class);
            set.invoke(ao, "android:system_alert_window", uid, pkg, android.app.AppOpsManager.MODE_ALLOWED);
            Logx.log("SYS", "cho phep hien thi tren app khac: " + pkg);
        } catch (Throwable t) { Logx.log("SYS", "overlay appop " + pkg + ": " + t); }
    }

    /**
     * Đưa app vào whitelist Doze và cho phép chạy nền qua appops (chỉ khi chạy
     * với uid hệ thống).
     */
    static void allowBackground(android.content.Context ctx, String pkg) {
        // Two independent steps: a failed Doze whitelist does not stop the app-ops step.
        if (!isSystem()) return;
        // 1) Whitelist Doze qua IDeviceIdleController.
        try {
            Method asInterface = Class.forName("android.os.IDeviceIdleController$Stub")
                    .getMethod("asInterface", IBinder.class);
            // The "deviceidle" binder comes from ServiceManager and is wrapped through the
            // generated Stub.asInterface.
            Object binder = Class.forName("android.os.ServiceManager")
                    .getMethod("getService", String.class).invoke(null, "deviceidle");
            Object idle = asInterface.invoke(null, binder);
            idle.getClass().getMethod("addPowerSaveWhitelistApp", String.class).invoke(idle, pkg);
        } catch (Throwable t) { Logx.log("SYS", "whitelist doze " + pkg + ": " + t); }
        // 2) AppOps: cho phép chạy nền.
        try {
            int uid = ctx.getPackageManager().getApplicationInfo(pkg, 0).uid;
            android.app.AppOpsManager ao = ctx.getSystemService(android.app.AppOpsManager.class);
            Method set = android.app.AppOpsManager.class.getMethod("setMode",
                    String.class, int.class, String.class, int.class);
            for (String op : new String[] {
                    "android:run_in_background", "android:run_any_in_background" }) {
                // Failures per op are ignored, so an op the system does not know does not stop the
                // other.
                try { set.invoke(ao, op, uid, pkg, android.app.AppOpsManager.MODE_ALLOWED); } catch (Throwable t) {}
            }
        } catch (Throwable t) { Logx.log("SYS", "appops " + pkg + ": " + t); }
    }

    /**
     * Đặt chính app làm launcher (HOME) qua RoleManager.addRoleHolderAsUser;
     * callback ghi Log kết quả rồi gọi {@code done} (nếu có).
     */
    static void setHome(android.content.Context ctx, final Runnable done) {
        // The result arrives asynchronously on the main executor; on a reflection failure only a
        // log is written and done never runs.
        try {
            android.app.role.RoleManager rm =
                    ctx.getSystemService(android.app.role.RoleManager.class);
            Method add = android.app.role.RoleManager.class.getMethod(
                    "addRoleHolderAsUser", String.class, String.class, int.class,
                    android.os.UserHandle.class, java.util.concurrent.Executor.class,
                    java.util.function.Consumer.class);
            // Passes flags 0 and the current user; the callback receives whether the role was
            // granted.
            add.invoke(rm, android.app.role.RoleManager.ROLE_HOME,
                    ctx.getPackageName(), 0, Process.myUserHandle(),
                    ctx.getMainExecutor(), new java.util.function.Consumer<Boolean>() {
                        @Override public void accept(Boolean ok) {
                            Logx.log("SYS", "addRoleHolder HOME => " + ok);
                            // done runs whether or not the role was granted, so callers should
                            // check homeHolder() afterwards.
                            if (done != null) done.run();
                        }
                    });
        } catch (Throwable t) {
            Logx.log("SYS", "setHome loi: " + t);
        }
    }

    /** Package đang giữ vai trò HOME (null nếu không có hoặc lỗi). */
    static String homeHolder(android.content.Context ctx) {
        try {
            Method get = android.app.role.RoleManager.class.getMethod(
                    "getRoleHolders", String.class);
            java.util.List<?> h = (java.util.List<?>) get.invoke(
                    ctx.getSystemService(android.app.role.RoleManager.class),
                    android.app.role.RoleManager.ROLE_HOME);
            // Only the first holder is returned; an empty list, or any failure, gives null.
            return h.isEmpty() ? null : String.valueOf(h.get(0));
        } catch (Throwable t) { return null; }
    }
}
