/*
 * Stores a license as a string made of a base64url payload and a base64url signature joined by a
 * dot, verified against an embedded EC public key and bound to a hashed device id and an optional
 * expiry. request always returns a JSONObject carrying "_status"; call and uploadLog run it on a
 * worker thread and post the result back through App.ui. activate and trial pass responses through
 * wrap, which saves a license only when its signature verifies. refresh replaces, drops or keeps
 * the stored license depending on the verify answer. check and describe turn the stored string
 * into an Info and into user-facing text.
 */
package com.norderex.splitbox;

import android.content.Context;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;

import org.json.JSONObject;

/**
 * Giấy phép: kiểm chữ ký, gọi máy chủ giấy phép bằng HttpURLConnection và JSON thô.
 *
 * Kích hoạt thành công thì tự lưu giấy phép vào Store;
 * máy chủ trả revoked/expired lúc làm mới thì tự bỏ giấy phép cũ.
 */
final class License {

    /** Địa chỉ máy chủ; -Dsplitbox.api trỏ nó tới máy khác (máy chủ thay thế trong stubs/). */
    static final String API = System.getProperty("splitbox.api", "https://license-api.example");

    /** Khóa công khai EC dùng để kiểm chữ ký giấy phép. */
    static final String PUBKEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEcoC03EtVPiXa483Hoxln6kNgtu+3YanndOj"
            + "JdAA3ikmCS5d6isklGSk3AFdrhbf4kBOki0pllPzniNaA32zDDQ==";

    /**
     * While the device clock reads earlier than this fixed epoch-millisecond cutoff, check skips
     * expiry entirely.
     */
    private static final long CLOCK_OK_AFTER_MS = 1735689600000L; // 01/01/2025 UTC

    /** Mã máy: SHA-256 (hex) của ANDROID_ID kèm hậu tố cố định. */
    static String deviceId(Context ctx) {
        // A null ANDROID_ID falls back to "unknown", so every such device hashes to the same id.
        String id = android.provider.Settings.Secure.getString(
                ctx.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        return sha256Hex((id == null ? "unknown" : id) + ":splitbox");
    }

    /**
     * Takes the first twelve hex digits in groups of four and uppercases them, so "a1b2c3d4e5f6…"
     * becomes "A1B2-C3D4-E5F6"; input shorter than 12 characters throws.
     */
    static String shortId(String devHex) {
        String s = devHex.substring(0, 4) + "-" + devHex.substring(4, 8)
                + "-" + devHex.substring(8, 12);
        return s.toUpperCase();
    }

    static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            // Formatter adds 256 to negative bytes for %x, so each byte gives exactly two digits
            // and a SHA-256 digest yields 64 characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** Giải giấy phép: null nếu sai chữ ký / hỏng. */
    static JSONObject parse(String lic) {
        if (lic == null) return null;
        try {
            int dot = lic.indexOf('.');
            // Rejects both a missing dot and an empty payload before a dot.
            if (dot <= 0) return null;
            // The signature covers the payload's base64 text exactly as stored, not the decoded
            // JSON.
            byte[] payload = lic.substring(0, dot).getBytes("UTF-8");
            byte[] sig = Base64.decode(lic.substring(dot + 1),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            java.security.spec.X509EncodedKeySpec ks =
                    new java.security.spec.X509EncodedKeySpec(Base64.decode(PUBKEY, Base64.DEFAULT));
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(ks);
            Signature sv = Signature.getInstance("SHA256withECDSA");
            sv.initVerify(pub);
            sv.update(payload);
            if (!sv.verify(sig)) return null;
            // The payload is decoded only after verification. Any exception here, including bad
            // base64 or bad JSON, returns null just like a bad signature.
            String body = new String(Base64.decode(lic.substring(0, dot),
                    Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8");
            return new JSONObject(body);
        } catch (Throwable t) { return null; }
    }

    /**
     * Defaults mean not valid, reason "none", and daysLeft -1 for "no day count known".
     */
    static final class Info {
        boolean valid;
        String plan = "", name = "";
        String kind = "";
        long exp; long daysLeft = -1;
        String reason = "none"; // ok | expired | other_device | invalid | none
    }

    /** Kiểm giấy phép đã lưu: chữ ký, mã máy và hạn dùng. */
    static Info check(Context ctx, Store st) {
        Info i = new Info();
        JSONObject p = parse(st.license);
        // A missing license gives "none"; one that is present but fails parse gives "invalid".
        if (p == null) { i.reason = st.license == null ? "none" : "invalid"; return i; }
        String dev = deviceId(ctx);
        // The payload's dev field must equal this device's hash exactly, so a license copied to
        // another device is rejected.
        if (!p.optString("dev").equals(dev)) { i.reason = "other_device"; return i; }
        i.plan = p.optString("plan");
        i.name = p.optString("name", i.plan);
        i.kind = p.optString("kind");
        // exp is in seconds, as the multiplication by 1000 below shows. A value of 0 or a missing
        // field means the license never expires.
        i.exp = p.optLong("exp", 0);
        long now = System.currentTimeMillis();
        // Chỉ xét hết hạn khi đồng hồ máy đã qua mốc CLOCK_OK_AFTER_MS.
        if (i.exp != 0 && now >= CLOCK_OK_AFTER_MS) {
            // Integer division rounds down: 3.5 days left gives 3. Once exp has passed, the result
            // is clamped to 0 before the expired return.
            i.daysLeft = Math.max(0, (i.exp * 1000 - now) / (24L * 3600 * 1000));
            if (now >= i.exp * 1000) { i.reason = "expired"; return i; }
        }
        i.valid = true;
        i.reason = "ok";
        return i;
    }

    static String describe(Info i) {
        if (i.valid) {
            if (i.exp == 0) return "Gói " + i.name + " · vĩnh viễn";
            // daysLeft stays -1 when the clock is before the cutoff, so only the plan name is
            // shown.
            return i.daysLeft >= 0 ? "Gói " + i.name + " · còn " + i.daysLeft + " ngày" : "Gói " + i.name;
        }
        switch (i.reason) {
            case "expired": return "Đã hết hạn";
            case "other_device": return "Giấy phép của thiết bị khác";
            case "invalid": return "Giấy phép không hợp lệ";
            default: return "Chưa kích hoạt";
        }
    }

    static String errText(String e) {
        // Null is mapped to "" so the switch does not throw. Unknown codes reach default, which
        // appends e as it is, so null prints as "null".
        switch (e == null ? "" : e) {
            case "code_invalid": return "Mã không đúng";
            case "expired": return "Mã đã hết hạn";
            case "code_revoked": return "Mã đã bị thu hồi";
            case "code_in_use": return "Mã đã gắn với thiết bị khác";
            case "trial_used": return "Thiết bị này đã dùng thử rồi";
            case "rate_limited": return "Thử quá nhiều lần, vui lòng chờ một lúc";
            case "network": return "Không kết nối được máy chủ. Kiểm tra mạng của box";
            default: return "Lỗi: " + e;
        }
    }

    // ---------------- mạng ----------------

    interface Cb { void done(JSONObject res); }

    /** Chạy request trên luồng riêng, trả kết quả về luồng UI. */
    static void call(final App app, final String method, final String path,
                     final JSONObject body, final Cb cb) {
        new Thread(new Runnable() { public void run() {
            // getBytes() uses the platform default charset, which is UTF-8 on Android.
            byte[] data = body == null ? null : body.toString().getBytes();
            final JSONObject r = request(method, path, data, "application/json", null);
            // Posting through app.ui makes cb always run on the main thread, whatever request
            // returned.
            app.ui.post(new Runnable() { public void run() { cb.done(r); } });
        } }, "SplitBox-net").start();
    }

    /**
     * Gửi request tới máy chủ bằng HttpURLConnection.
     * Luôn trả JSONObject, có "_status" (0 khi rớt mạng).
     */
    static JSONObject request(String method, String path, byte[] body,
                              String contentType, String[][] headers) {
        JSONObject out = new JSONObject();
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(API + path).openConnection();
            // The connection gets 10 s to connect and 20 s for each read, so a dead server fails
            // within bounded time.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod(method);
            c.setRequestProperty("Accept", "application/json");
            if (headers != null) for (String[] h : headers) c.setRequestProperty(h[0], h[1]);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                // The body length is known in advance, so it is sent with a fixed Content-Length
                // instead of chunked encoding.
                c.setFixedLengthStreamingMode(body.length);
                OutputStream os = c.getOutputStream();
                os.write(body);
                os.close();
            }
            int code = c.getResponseCode();
            // For HTTP 400 and above the body comes from the error stream, which can be null,
            // hence the check below.
            InputStream is = code >= 400 ? c.getErrorStream() : c.getInputStream();
            java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
            if (is != null) {
                byte[] buf = new byte[4096]; int n;
                while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
                is.close();
            }
            // An empty or non-JSON body becomes an empty object, so "_status" is still attached.
            try { out = new JSONObject(bo.toString("UTF-8")); }
            catch (Throwable t) { out = new JSONObject(); }
            // Callers tell server answers apart from network failure by this code, which is 0 only
            // from the catch below.
            out.put("_status", code);
        } catch (Throwable t) {
            // Any exception leaves "_status" 0 with error "network", which errText turns into the
            // connection message.
            try { out.put("_status", 0).put("error", "network"); } catch (Throwable ig) {}
            Logx.log("LIC", "mang loi " + path + ": " + t);
        } finally {
            if (c != null) c.disconnect();
        }
        return out;
    }

    private static JSONObject devBody(Context ctx) throws Exception {
        return new JSONObject().put("device", deviceId(ctx))
                .put("app", Sys.versionName(ctx)).put("model", android.os.Build.MODEL);
    }

    /** Kích hoạt + LƯU luôn giấy phép khi máy chủ xác nhận hợp lệ. */
    static void activate(final App app, String code, final Cb cb) {
        try {
            // If building the body fails, cb gets an empty object with no request made, and
            // optInt("_status") on it reads 0.
            JSONObject body = devBody(app).put("code", code);
            call(app, "POST", "/v1/activate", body, wrap(app, cb));
        } catch (Exception e) { cb.done(new JSONObject()); }
    }

    static void trial(final App app, final Cb cb) {
        try { call(app, "POST", "/v1/trial", devBody(app), wrap(app, cb)); }
        catch (Exception e) { cb.done(new JSONObject()); }
    }

    private static Cb wrap(final App app, final Cb cb) {
        return new Cb() { public void done(JSONObject res) {
            String lic = res.optString("license", null);
            // Chỉ lưu khi chữ ký đúng. Máy chủ đã ký, app kiểm lại cho chắc.
            if (res.optInt("_status") == 200 && lic != null && parse(lic) != null) {
                app.store.license = lic;
                // Resetting lastVerify makes the next non-forced refresh wait another 20 hours.
                app.store.lastVerify = System.currentTimeMillis();
                app.store.save();
                Logx.log("LIC", "da luu giay phep: " + res.optString("plan"));
            } else {
                Logx.log("LIC", "kich hoat that bai: " + res.optInt("_status")
                        + " " + res.optString("error"));
            }
            // The caller's callback always runs after the store step, whether saving succeeded or
            // not.
            cb.done(res);
        } };
    }

    /**
     * Làm mới mỗi 20h (hoặc ngay khi force). Bỏ giấy phép khi máy chủ báo
     * revoked/expired. Lỗi mạng thì ĐỂ YÊN.
     */
    static void refresh(final App app, boolean force) {
        final Store st = app.store;
        if (st.license == null) return;
        // Example: with lastVerify 19 hours ago and force false, the method returns without a
        // request.
        if (!force && System.currentTimeMillis() - st.lastVerify < 20L * 3600 * 1000) return;
        try {
            JSONObject body = devBody(app).put("license", st.license);
            call(app, "POST", "/v1/verify", body, new Cb() { public void done(JSONObject r) {
                int status = r.optInt("_status");
                if (status == 0) return; // rớt mạng: KHÔNG được tước quyền
                String vs = r.optString("status");
                // The replacement must verify as well; a 200 "ok" whose license fails parse
                // changes nothing, and so does any non-200 status.
                if (status == 200 && "ok".equals(vs) && parse(r.optString("license", null)) != null) {
                    st.license = r.optString("license");
                    st.lastVerify = System.currentTimeMillis();
                    st.save();
                    Logx.log("LIC", "da lam moi giay phep");
                } else if (status == 200 && ("revoked".equals(vs) || "expired".equals(vs))) {
                    // Bỏ giấy phép cũ và báo cho giao diện.
                    Logx.log("LIC", "server bao: " + vs);
                    st.license = null;
                    st.save();
                    // Only dropping the license notifies the UI; a successful replacement does
                    // not.
                    app.notifyLicenseChanged();
                }
            } });
        } catch (Exception ignored) {}
    }

    // ---------------- gửi log cho DEV ----------------

    static void uploadLog(final App app, final Cb cb) {
        new Thread(new Runnable() { public void run() {
            JSONObject result;
            try {
                byte[] raw = Logx.bundle(app).getBytes("UTF-8");
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                java.util.zip.GZIPOutputStream gz = new java.util.zip.GZIPOutputStream(bo);
                gz.write(raw);
                gz.close();
                byte[] body = bo.toByteArray();
                // Nén rồi mà vẫn quá 3 MB thì chỉ gửi 2 MB cuối (log mới nhất).
                if (body.length > 3 * 1024 * 1024) {
                    byte[] tail = new byte[2 * 1024 * 1024];
                    System.arraycopy(raw, raw.length - tail.length, tail, 0, tail.length);
                    bo = new java.io.ByteArrayOutputStream();
                    gz = new java.util.zip.GZIPOutputStream(bo);
                    gz.write(tail); gz.close();
                    body = bo.toByteArray();
                }
                // The device hash and app version go in headers because the body is raw gzip, not
                // JSON.
                result = request("POST", "/v1/logs", body, "application/gzip",
                        new String[][]{{"X-Device", deviceId(app)},
                                       {"X-App", Sys.versionName(app)}});
            } catch (Throwable t) {
                // Any failure, including compression, is reported in the same shape as a network
                // error, so callers handle one format.
                JSONObject r = new JSONObject();
                try { r.put("_status", 0).put("error", "network"); } catch (Throwable ig) {}
                Logx.e("LIC", "gui log loi", t);
                result = r;
            }
            final JSONObject res = result;
            app.ui.post(new Runnable() { public void run() { cb.done(res); } });
        } }, "SplitBox-log").start();
    }
}
