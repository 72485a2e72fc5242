package com.norderex.splitbox;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on: store snap and presets, licence reasons and texts, request errors. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Ratios snap to the nearest allowed step: 0.58 to 0.6, 0.52 to 0.5, and NaN to 0.4.
     */
    @Test public void storeSnapsRatiosAndDropsPresetsWithoutName() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertEquals(0.6f, Store.snap(0.58f), 0f);
        assertEquals(0.4f, Store.snap(Float.NaN), 0f);
        app.getSharedPreferences("splitbox", 0).edit().putFloat("ratio", 0.52f)
                .putString("presets", "[{\"name\":\"A\",\"left\":\"x\"},{\"left\":\"y\"},{\"name\":\"C\"}]").commit();
        // Only one of the three stored presets survives loading; its missing ratio becomes 0.6 and
        // its missing right app stays null.
        Store st = new Store(app);
        assertEquals(0.5f, st.ratio, 0f);
        assertEquals(1, st.presets.size());
        assertEquals(0.6f, st.presets.get(0).ratio, 0f);
        assertNull(st.presets.get(0).right);
    }

    @Test public void licenceCheckReasonsAndTexts() {
        App app = (App) RuntimeEnvironment.getApplication();
        app.store.license = null;
        assertEquals("none", License.check(app, app.store).reason);
        // A token that fails the check gives "invalid", not "none".
        app.store.license = "eyJkZXYiOiJ4In0.AAAA";
        License.Info i = License.check(app, app.store);
        assertEquals("invalid", i.reason);
        assertEquals("Giấy phép không hợp lệ", License.describe(i));
        assertEquals("Mã đã gắn với thiết bị khác", License.errText("code_in_use"));
        // An unknown or null error code falls back to "Lỗi: " followed by the code.
        assertEquals("Lỗi: null", License.errText(null));
    }

    @Test public void requestReportsNetworkFailureAndErrorBody() throws Exception {
        // The HTTP status goes into "_status"; on a 403 the body's error field is kept alongside
        // it.
        org.json.JSONObject r = License.request("GET", "/v1/update", null, null, null);
        assertEquals(200, r.getInt("_status"));
        r = License.request("POST", "/v1/activate", "{}".getBytes(), "application/json", null);
        assertEquals(403, r.getInt("_status"));
        assertEquals("code_invalid", r.getString("error"));
        r = License.request("GET", ":bad/v1/update", null, null, null); // a server that cannot be reached
        // Status 0 with error "network" marks a request that never got an answer.
        assertEquals(0, r.getInt("_status"));
        assertEquals("network", r.getString("error"));
    }
}
