/*
 * Drives whole journeys through the app the way Start's command loop does. Each test launches
 * MainActivity by its HOME intent, or runs App.onCreate directly, then taps or long-presses views
 * found by their visible text or drawn-button name and types into the top text field. It then
 * checks the visible texts, the latest toast, the started activities with their launch display, or
 * a fresh Store read back from preferences. Holds of 50 ms act as taps and 700 ms as long presses,
 * because Start.touch only takes its list-item shortcut below 500 ms.
 */
package com.norderex.splitbox;

import static com.norderex.splitbox.Start.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.time.Duration;
import java.util.zip.GZIPInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs run from the start, as Start drives them; the server stand-in (stubs/Server.java) answers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi", shadows = Start.SurfaceShadow.class)
public class JobsTest {

    /**
     * Advances the main looper's clock by ms and runs every task that falls due in that window;
     * delayed posts from App never run without it.
     */
    static void idleFor(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** The next activity started, and the display its launch options name. */
    static String started() {
        // Pops the oldest recorded launch, so successive calls see successive launches; the result
        // is null when nothing was started.
        org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(app()).getNextStartedActivityForResult();
        Intent i = r.intent;
        // Uses the package set on the intent, else the one from its explicit component; no launch
        // options print as "-".
        return (i.getPackage() != null ? i.getPackage() : i.getComponent().getPackageName())
                + "@" + (r.options == null ? "-" : ActivityOptions.fromBundle(r.options).getLaunchDisplayId());
    }

    /**
     * App.onCreate alone applies the preset named by startupPreset to the store, then after delays
     * launches the background app on display 0 and relaunches the app's own activity.
     */
    @Test public void appStartAppliesStartupPresetAndLaunchesBackgroundApps() throws Exception {
        install("com.example.bg", "Nền");
        // Written with commit so the values are on disk before onCreate builds its Store from the
        // "splitbox" preferences.
        app().getSharedPreferences("splitbox", 0).edit().putString("bg", "com.example.bg").putString("startupPreset", "Xem")
                .putString("presets", "[{\"name\":\"Xem\",\"left\":\"com.example.tv\",\"ratio\":0.4,\"single\":true}]").commit();
        app().onCreate(); // the host creates App when the box starts
        // The preset's left app, ratio 0.4 and single flag replace whatever the store held.
        assertEquals("com.example.tv", app().store.pkg[0]);
        assertEquals(0.4f, app().store.ratio, 0f);
        assertTrue(app().store.single);
        // 4000 ms is enough for the background launch to be recorded; the further 2000 ms brings
        // the relaunch, whose intent carries no options, hence "@-".
        idleFor(4000);
        assertEquals("com.example.bg@0", started());
        idleFor(2000);
        assertEquals(app().getPackageName() + "@-", started());
    }

    /**
     * With no licence the main screen shows a lock banner, and touching it opens the activation
     * dialog, whose first text is its title.
     */
    @Test public void mainScreenIsLockedAndOpensActivation() throws Exception {
        launch();
        assertTrue(texts().contains("SplitBox chưa được kích hoạt Chạm để nhập mã hoặc dùng thử 7 ngày"));
        assertTrue(texts().contains("+ Thêm app (ô trái)"));
        touch(find("SplitBox chưa được kích hoạt"), 50);
        assertEquals("Kích hoạt SplitBox", texts().get(0));
    }

    /**
     * Three refusals, each seen on screen: an empty code caught before any request, a code the
     * server answers with code_invalid, and a trial it answers with trial_used.
     */
    @Test public void activationCatchesEmptyCodeAndShowsRefusals() throws Exception {
        launch();
        touch(find("[GEAR]"), 50);
        touch(find("Kích hoạt  ·  Chưa kích hoạt"), 50);
        // find prefers an exact match, so this hits the button and not the title "Kích hoạt
        // SplitBox", which only contains the text.
        touch(find("Kích hoạt"), 50);
        assertTrue(texts().contains("Hãy nhập mã kích hoạt"));
        type("SBX-1111-2222-3333");
        touch(find("Kích hoạt"), 50);
        assertTrue(texts().contains("Mã không đúng"));
        touch(find("Dùng thử"), 50);
        assertTrue(texts().contains("Thiết bị này đã dùng thử rồi"));
        // No refusal leaves a licence behind.
        assertNull(app().store.license);
    }

    @Test public void sentLogIsStoredUnderItsCode() throws Exception {
        launch();
        touch(find("[GEAR]"), 50);
        touch(find("Gửi log cho nhà phát triển"), 50);
        touch(find("Đồng ý, gửi"), 50);
        String msg = String.join(" ", texts());
        // Captures the first non-space token after the label; without the label the whole message
        // comes back and the file check fails, printing it.
        String code = msg.replaceAll(".*Mã log của bạn:\\s+(\\S+).*", "$1");
        // Relative path: the test and the server must both run from the repository root, where
        // stubs/ lies.
        File gz = new File("stubs/logs/" + code + ".gz");
        assertTrue(msg, gz.exists());
        try (GZIPInputStream in = new GZIPInputStream(new java.io.FileInputStream(gz))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("==== trang thai ===="));
        }
    }

    /**
     * Each tap on the handle stores the next ratio and relabels it: the tap on 60 : 40 gives 0.5,
     * and taps on 50 : 50 and then 40 : 60 end at 0.6.
     */
    @Test public void handleCyclesRatioAndSettingsSwitchSingle() throws Exception {
        launch();
        touch(find("60 : 40"), 50);
        // A new Store reads preferences, so this proves the ratio was persisted and not only
        // changed in memory.
        assertEquals(0.5f, new Store(app()).ratio, 0f);
        touch(find("50 : 50"), 50);
        touch(find("40 : 60"), 50);
        assertEquals(0.6f, app().store.ratio, 0f);
        touch(find("[GEAR]"), 50);
        touch(find("Một ô / Hai ô"), 50);
        assertTrue(texts().contains("Đang dùng: một ô"));
        assertTrue(new Store(app()).single);
    }

    /**
     * One pick from the PLUS list pins to the dock; the background list takes three apps, and the
     * fourth pick is refused with a toast and not stored.
     */
    @Test public void dockPinsAndBackgroundAppsStopAtTheirLimits() throws Exception {
        launch();
        for (String p : new String[] {"a", "b", "c", "d"}) install("com.example." + p, "App " + p);
        touch(find("[PLUS]"), 50);
        touch(find("App a"), 50);
        assertEquals("[com.example.a]", app().store.dock.toString());
        touch(find("Đóng"), 50);
        touch(find("[GEAR]"), 50);
        touch(find("+ Thêm app"), 50);
        for (String p : new String[] {"a", "b", "c", "d"}) touch(find("App " + p), 50);
        assertEquals("Tối đa 3 app chạy nền", ShadowToast.getTextOfLatestToast());
        assertEquals(3, new Store(app()).bg.size());
    }

    /**
     * Without a licence, choosing an app for a pane opens activation instead and the pane stays
     * empty.
     */
    @Test public void paneAppGoesThroughActivationWithoutLicence() throws Exception {
        launch();
        install("com.example.tv", "TV Demo");
        touch(find("[MENU]"), 50);
        touch(find("Chọn lại app"), 50);
        touch(find("TV Demo"), 50);
        assertEquals("Kích hoạt SplitBox", texts().get(0));
        assertNull(app().store.pkg[0]);
    }

    @Test public void paneMenuSwapsAndGoesFullscreenUntilHome() throws Exception {
        install("com.example.tv", "TV Demo");
        app().store.pkg[0] = "com.example.tv"; // assigned behind the licence check
        launch();
        // Lets the pane's delayed work run; in the next test, this is when its app's launch is
        // recorded.
        idleFor(600);
        touch(find("[MENU]"), 50);
        touch(find("Đặt vào ô 2"), 50);
        assertEquals("com.example.tv", new Store(app()).pkg[1]);
        assertNull(app().store.pkg[0]);
        // "#2" selects the second menu icon, the one on pane 2.
        touch(find("[MENU]#2"), 50);
        touch(find("Toàn màn hình"), 50);
        assertTrue(app().panes[1].fullscreen);
        // A new HOME intent, as the Home key delivers, ends fullscreen.
        ctl.newIntent(homeIntent());
        assertFalse(app().panes[1].fullscreen);
    }

    /**
     * The zoom sets the virtual display's density: the xhdpi qualifier gives 320 dpi, and 320 ×
     * 150% = 480.
     */
    @Test public void paneOpensItsAppOnItsDisplayAtItsZoomAndForwardsInput() throws Exception {
        install("com.example.tv", "TV Demo");
        app().store.pkg[0] = "com.example.tv";
        app().store.scale[0] = 150;
        launch();
        idleFor(600);
        int id = app().panes[0].displayId;
        assertEquals("com.example.tv@" + id, started());
        android.util.DisplayMetrics m = new android.util.DisplayMetrics();
        app().getSystemService(DisplayManager.class).getDisplay(id).getMetrics(m);
        assertEquals(480, m.densityDpi);
        app().store.touchMode = 2;
        long t = android.os.SystemClock.uptimeMillis(); // a finger on the pane's own view, under the lock
        // Arguments are down time, event time, action 0 (ACTION_DOWN), x 30, y 40 and no meta
        // state.
        app().panes[0].sv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, 30, 40, 0));
        KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PROG_RED);
        // KEYCODE_PROG_RED must be consumed by the activity, not passed on.
        assertTrue(ctl.get().onKeyDown(k.getKeyCode(), k));
        // The last 50 log lines must record the touch under mode 2 and its forwarding to the
        // pane's display; on failure they are printed.
        assertTrue(Logx.tail(50), Logx.tail(50).contains("cham[2]") && Logx.tail(50).contains("-> display " + id));
    }

    /**
     * Zooming from 195% stops at 200, and removing the app brings back the add placeholder.
     */
    @Test public void paneMenuZoomsWithinLimitsAndRemoves() throws Exception {
        launch();
        install("com.example.tv", "TV Demo");
        app().store.pkg[0] = "com.example.tv";
        app().store.scale[0] = 195;
        touch(find("[MENU]"), 50);
        touch(find("Phóng to hiển thị (195%)"), 50);
        assertEquals(200, new Store(app()).scale[0]);
        touch(find("[MENU]"), 50);
        touch(find("Xoá app khỏi ô"), 50);
        assertNull(new Store(app()).pkg[0]);
        assertTrue(texts().contains("+ Thêm app (ô trái)"));
    }

    @Test public void presetSavedWithEmptyNameGetsFallbackAndApplies() throws Exception {
        launch();
        touch(find("[LAYOUT]"), 50);
        touch(find("+ Lưu bố cục hiện tại"), 50);
        // Blank after trimming, so the fallback name "Bố cục 1" is used.
        type("  ");
        touch(find("Lưu"), 50);
        assertEquals("Bố cục 1", app().store.presets.get(0).name);
        // Changed after saving, so applying the preset visibly restores the saved 0.6.
        app().store.ratio = 0.4f;
        touch(find("Bố cục 1"), 50);
        assertEquals(0.6f, app().store.ratio, 0f);
        touch(find("[LAYOUT]"), 50);
        // A 700 ms hold bypasses touch's list-click shortcut and long-presses, opening the item's
        // menu.
        touch(find("Bố cục 1"), 700);
        touch(find("Dùng khi bật máy"), 50);
        assertEquals("Bố cục 1", new Store(app()).startupPreset);
        touch(find("Bố cục 1"), 700);
        // Deleting the preset also clears the startup preset that named it.
        touch(find("Xoá"), 50);
        assertNull(new Store(app()).startupPreset);
        assertTrue(texts().contains("Chưa có bố cục nào"));
    }

    @Test public void pinnedAppOpensOnDisplay0UnpinsAndDockMovesRight() throws Exception {
        install("com.example.a", "App a");
        app().store.dock.add("com.example.a");
        launch();
        touch(find("[APP]"), 50);
        assertEquals("com.example.a@0", started());
        touch(find("[GEAR]"), 50);
        touch(find("Dock nằm bên phải"), 50);
        touch(find("Đóng"), 50);
        assertTrue(new Store(app()).dockRight);
        // texts() lists views depth-first in layout order, so a larger index means the dock now
        // follows pane 2.
        assertTrue(texts().indexOf("[APP]") > texts().indexOf("[PANE2]"));
        touch(find("[APP]"), 700);
        touch(find("Bỏ ghim khỏi dock"), 50);
        assertTrue(new Store(app()).dock.isEmpty());
    }

    /**
     * A long press in the grid hides an app, and unchecking it under hidden apps, then confirming,
     * brings it back.
     */
    @Test public void hiddenAppLeavesTheGridUntilUncheckedInHiddenApps() throws Exception {
        install("com.example.tv", "TV Demo");
        launch();
        touch(find("[GRID]"), 50);
        touch(find("TV Demo"), 700);
        touch(find("Ẩn app"), 50);
        assertFalse(texts().contains("TV Demo"));
        touch(find("Đóng"), 50);
        touch(find("[GEAR]"), 50);
        touch(find("Quản lý app đã ẩn"), 50);
        touch(find("TV Demo"), 50);
        touch(find("Xong"), 50);
        assertTrue(new Store(app()).hidden.isEmpty());
        touch(find("Đóng"), 50);
        touch(find("[GRID]"), 50);
        assertTrue(texts().contains("TV Demo"));
    }

    @Test public void settingsCycleTouchModeAndShowVersion() throws Exception {
        launch();
        touch(find("[GEAR]"), 50);
        assertTrue(texts().contains("Phiên bản 1.0 (1) · SplitBox"));
        for (int m : new int[] {1, 2, 0}) {
            // Partial match, since the row's text also holds the current mode; the three taps step
            // 0 → 1 → 2 → 0.
            touch(find("Chế độ cảm ứng: "), 50);
            assertEquals("Chế độ cảm ứng " + m, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, new Store(app()).touchMode);
    }

    @Test public void logIsViewedAndSavedToAFile() throws Exception {
        launch();
        touch(find("[GEAR]"), 50);
        touch(find("Xem log"), 50);
        assertTrue(texts().get(1).startsWith("==== trang thai ===="));
        touch(find("Đóng"), 50);
        touch(find("Lưu log ra bộ nhớ"), 50);
        String t = ShadowToast.getTextOfLatestToast();
        // The saved path starts at the toast's first '/', and the file must not be empty.
        assertTrue(t, t.startsWith("Đã lưu log:") && new File(t.substring(t.indexOf('/'))).length() > 0);
    }

    /**
     * The server reads release.json on every request, so rewriting it between taps changes its
     * answer; finally deletes it so later runs get {"none":true}.
     */
    @Test public void updateCheckFollowsTheReleaseFile() throws Exception {
        File rel = new File("stubs/release.json");
        launch();
        touch(find("[GEAR]"), 50);
        try {
            // version_code 1 equals the installed build, shown as "1.0 (1)", so no update is
            // offered.
            java.nio.file.Files.writeString(rel.toPath(), "{\"version_code\":1,\"version_name\":\"1.0\"}");
            touch(find("Kiểm tra bản mới"), 50);
            assertEquals("Bạn đang dùng bản mới nhất (1.0)", ShadowToast.getTextOfLatestToast());
            // version_code 2 is newer, so a dialog offers version_name and its url.
            java.nio.file.Files.writeString(rel.toPath(), "{\"version_code\":2,\"version_name\":\"1.1\",\"url\":\"http://127.0.0.1/a.apk\"}");
            touch(find("Kiểm tra bản mới"), 50);
            assertEquals("Có bản mới 1.1", texts().get(0));
            touch(find("Tải về"), 50);
            // Downloading starts a view of the url as intent data.
            assertEquals("http://127.0.0.1/a.apk", shadowOf(app()).getNextStartedActivity().getDataString());
        } finally { rel.delete(); }
        touch(find("Kiểm tra bản mới"), 50);
        assertEquals("Chưa có thông tin bản mới", ShadowToast.getTextOfLatestToast());
    }
}
