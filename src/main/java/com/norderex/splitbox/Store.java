/*
 * Loads the app's layout settings, dock lists and saved presets from the private "splitbox"
 * SharedPreferences into plain mutable fields, and writes them all back through save(). Callers
 * change the fields directly and then call save(); nothing is persisted until then. Lists are
 * stored as '|'-joined strings, presets as a JSON array string, and every ratio is passed through
 * snap() so only 0.4, 0.5 or 0.6 survive a reload.
 */
package com.norderex.splitbox;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** Lưu cấu hình + cờ bật/tắt vào SharedPreferences. */
final class Store {

    /** Một bố cục đã lưu: app bên trái, bên phải, tỷ lệ và chế độ một màn. */
    static final class Preset {
        /**
         * left and right are null rather than empty when a preset has no app, because loading maps
         * "" to null.
         */
        String name, left, right;
        /**
         * A new Preset starts at 0.5, but a stored preset without a ratio loads as 0.6 because the
         * loader's fallback differs.
         */
        float ratio = 0.5f;
        boolean single;
    }

    /**
     * Index 0 is the left pane and index 1 the right one; both stay null until chosen.
     */
    final String[] pkg = new String[2];       // [0]=trái, [1]=phải
    /**
     * Saved as scaleL and scaleR, with 100 when never stored.
     */
    final int[] scale = { 100, 100 };
    float ratio = 0.6f;                        // tỷ lệ bên trái (mặc định 3/5)
    boolean single;
    /** Màn đang "đang dùng"/focus: 0 = trái, 1 = phải (mặc định bên trái). */
    int focus = 0;
    int touchMode;
    boolean dockRight;                        // thanh icon nằm mép phải (mặc định mép trái)
    boolean homeAsked;                        // đã hỏi "đặt làm app chính" lần 1 chưa
    String startupPreset;                     // preset dùng khi khởi động
    String license;                           // mã kích hoạt
    long lastVerify;                          // thời điểm xác thực gần nhất
    /**
     * Entries must not contain '|', since save joins with it and loading splits on it; an entry
     * holding '|' comes back as two.
     */
    final List<String> dock = new ArrayList<>(), hidden = new ArrayList<>(),
                       bg = new ArrayList<>();
    final List<Preset> presets = new ArrayList<>();
    private final SharedPreferences sp;

    Store(Context context) {
        sp = context.getSharedPreferences("splitbox", Context.MODE_PRIVATE);
        pkg[0] = sp.getString("left", null);
        pkg[1] = sp.getString("right", null);
        scale[0] = sp.getInt("scaleL", 100);
        scale[1] = sp.getInt("scaleR", 100);
        ratio = snap(sp.getFloat("ratio", 0.6f));
        single = sp.getBoolean("single", false);
        focus = sp.getInt("focus", 0);
        touchMode = sp.getInt("touchMode", 0);
        license = sp.getString("license", null);
        lastVerify = sp.getLong("lastVerify", 0L);
        dockRight = sp.getBoolean("dockRight", false);
        homeAsked = sp.getBoolean("homeAsked", false);
        startupPreset = sp.getString("startupPreset", null);
        readList("dock", dock);
        readList("hidden", hidden);
        readList("bg", bg);
        try {
            // A missing "presets" key parses as an empty array, so no presets are added.
            org.json.JSONArray arr = new org.json.JSONArray(sp.getString("presets", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                org.json.JSONObject o = arr.getJSONObject(i);
                Preset p = new Preset();
                // getString throws if "name" is missing, and the catch below then drops that
                // preset and every one after it, keeping those already added.
                p.name = o.getString("name");
                // optString gives "" for a missing key and nz turns that into null, mirroring
                // save(), which writes null as "".
                p.left = nz(o.optString("left"));
                p.right = nz(o.optString("right"));
                p.ratio = snap((float) o.optDouble("ratio", 0.6));
                p.single = o.optBoolean("single", false);
                presets.add(p);
            }
        } catch (Throwable t) { Logx.e("STORE", "doc presets loi", t); }
        Logx.log("STORE", "da doc: left=" + pkg[0] + " right=" + pkg[1]
                + " ratio=" + ratio + " single=" + single + " dock=" + dock
                + " presets=" + presets.size());
    }

    /**
     * Treats null and "" alike, so callers only ever have to test for null.
     */
    private static String nz(String s) { return (s == null || s.isEmpty()) ? null : s; }

    /**
     * Appends to the given list without clearing it, so each list must be read only once. An empty
     * stored value splits into one blank piece, which the trim check skips; other entries are kept
     * untrimmed.
     */
    private void readList(String key, List<String> into) {
        for (String s : sp.getString(key, "").split("\\|"))
            if (!s.trim().isEmpty()) into.add(s);
    }

    /**
     * The inverse of readList: ["a","b"] becomes "a|b", and an empty list becomes "".
     */
    private static String join(List<String> src) {
        StringBuilder sb = new StringBuilder();
        for (String s : src) {
            if (sb.length() > 0) sb.append('|');
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * The presets JSON is built before the editor so it goes out in the same commit; if building
     * it throws, the entries added so far are stored.
     */
    void save() {
        org.json.JSONArray arr = new org.json.JSONArray();
        try {
            for (Preset p : presets)
                arr.put(new org.json.JSONObject()
                        .put("name", p.name)
                        .put("left", p.left == null ? "" : p.left)
                        .put("right", p.right == null ? "" : p.right)
                        .put("ratio", p.ratio)
                        .put("single", p.single));
        } catch (Throwable ignored) {}
        // putString with null removes the key, so a cleared package, license or startup preset
        // reads back as null.
        sp.edit()
          .putString("left", pkg[0])
          .putString("right", pkg[1])
          .putInt("scaleL", scale[0])
          .putInt("scaleR", scale[1])
          .putFloat("ratio", ratio)
          .putBoolean("single", single)
          .putInt("focus", focus)
          .putInt("touchMode", touchMode)
          .putString("license", license)
          .putLong("lastVerify", lastVerify)
          .putBoolean("dockRight", dockRight)
          .putBoolean("homeAsked", homeAsked)
          .putString("dock", join(dock))
          .putString("hidden", join(hidden))
          .putString("bg", join(bg))
          .putString("presets", arr.toString())
          .putString("startupPreset", startupPreset)
          .commit();      // ghi đồng bộ ngay
    }

    /** Tỷ lệ luôn về ba mốc 3/5 - 1/2 - 2/5 (mặc định 3/5). */
    static float snap(float r) {
        // Cut points are 0.55 and 0.45: 0.58 gives 0.6, 0.5 gives 0.5 and 0.3 gives 0.4. A NaN
        // fails both comparisons and becomes 0.4.
        return r >= 0.55f ? 0.6f : (r >= 0.45f ? 0.5f : 0.4f);
    }
}
