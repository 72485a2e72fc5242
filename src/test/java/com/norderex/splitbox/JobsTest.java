package com.norderex.splitbox;

import static com.norderex.splitbox.Start.*;
import static org.junit.Assert.*;

import java.io.File;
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

    @Test public void mainScreenIsLockedAndOpensActivation() throws Exception {
        launch();
        assertTrue(texts().contains("SplitBox chưa được kích hoạt Chạm để nhập mã hoặc dùng thử 7 ngày"));
        assertTrue(texts().contains("+ Thêm app (ô trái)"));
        touch(find("SplitBox chưa được kích hoạt"), 50);
        assertEquals("Kích hoạt SplitBox", texts().get(0));
    }

    @Test public void activationCatchesEmptyCodeAndShowsRefusals() throws Exception {
        launch();
        touch(find("[GEAR]"), 50);
        touch(find("Kích hoạt  ·  Chưa kích hoạt"), 50);
        touch(find("Kích hoạt"), 50);
        assertTrue(texts().contains("Hãy nhập mã kích hoạt"));
        type("SBX-1111-2222-3333");
        touch(find("Kích hoạt"), 50);
        assertTrue(texts().contains("Mã không đúng"));
        touch(find("Dùng thử"), 50);
        assertTrue(texts().contains("Thiết bị này đã dùng thử rồi"));
        assertNull(app().store.license);
    }

    @Test public void sentLogIsStoredUnderItsCode() throws Exception {
        launch();
        touch(find("[GEAR]"), 50);
        touch(find("Gửi log cho nhà phát triển"), 50);
        touch(find("Đồng ý, gửi"), 50);
        String msg = String.join(" ", texts());
        String code = msg.replaceAll(".*Mã log của bạn:\\s+(\\S+).*", "$1");
        File gz = new File("stubs/logs/" + code + ".gz");
        assertTrue(msg, gz.exists());
        try (GZIPInputStream in = new GZIPInputStream(new java.io.FileInputStream(gz))) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("==== trang thai ===="));
        }
    }

    @Test public void handleCyclesRatioAndSettingsSwitchSingle() throws Exception {
        launch();
        touch(find("60 : 40"), 50);
        assertEquals(0.5f, new Store(app()).ratio, 0f);
        touch(find("50 : 50"), 50);
        touch(find("40 : 60"), 50);
        assertEquals(0.6f, app().store.ratio, 0f);
        touch(find("[GEAR]"), 50);
        touch(find("Một ô / Hai ô"), 50);
        assertTrue(texts().contains("Đang dùng: một ô"));
        assertTrue(new Store(app()).single);
    }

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
        type("  ");
        touch(find("Lưu"), 50);
        assertEquals("Bố cục 1", app().store.presets.get(0).name);
        app().store.ratio = 0.4f;
        touch(find("Bố cục 1"), 50);
        assertEquals(0.6f, app().store.ratio, 0f);
    }
}
