/*
 * Keeps a diagnostic log for the app. Every log() call goes to logcat, to an in-memory ring of the
 * newest lines, and, once init() has set the file, to a private log file. init() must run first
 * for file output, and it also installs a handler that logs uncaught exceptions before passing
 * them on. bundle() reads the file back and adds app state, dumpsys output and filtered logcat
 * slices. export() writes that bundle to the first directory that accepts it. The static file,
 * ring and formatter are shared by all callers, and init, log and tail lock on the class.
 */
package com.norderex.splitbox;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Ghi log ra một file riêng trong bộ nhớ app, và gom thêm logcat hệ thống cùng
 * dumpsys input/window khi xuất log.
 */
public final class Logx {

    private static final String TAG = "SplitBox";
    /**
     * Null until init(). While it is null, log() still writes to logcat and the ring but skips the
     * file, and bundle() adds no file content.
     */
    private static File file;
    private static final SimpleDateFormat FMT =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    /** Bộ đệm log trong RAM, giữ tối đa RING_MAX dòng cuối. */
    private static final ArrayDeque<String> RING = new ArrayDeque<>();
    /**
     * Bound on RING: after each add, log() drops the oldest lines, so the ring never holds more
     * than 3000 lines. The 3001st line evicts the first.
     */
    private static final int RING_MAX = 3000;

    private Logx() {}

    public static synchronized void init(Context ctx) {
        // Only the first call does any work, so the crash handler is never chained onto itself.
        if (file != null) return;
        File dir = ctx.getFilesDir();
        file = new File(dir, "splitbox.log");
        // Cắt bớt nếu quá to: đổi tên file cũ, bắt đầu file mới.
        if (file.length() > 400_000) {
            // Only one old generation is kept. The previous splitbox.old.log is deleted before the
            // current file is renamed to it, so a 500,000-byte log becomes the old log and logging
            // restarts in an empty file.
            File old = new File(dir, "splitbox.old.log");
            old.delete();
            file.renameTo(old);
            file = new File(dir, "splitbox.log");
        }
        // Ghi lại mọi crash chưa xử lý rồi chuyển tiếp cho handler cũ.
        final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        // The captured previous handler runs after the crash is written, so the stack trace is
        // appended to the file first. If no handler was set before, this one only logs.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            log("CRASH", "thread=" + t.getName() + "\n" + Log.getStackTraceString(e));
            if (prev != null) prev.uncaughtException(t, e);
        });
        // Startup banner with pid, uid and device build, logged after file is set so it reaches
        // the file.
        log("INIT", "==== SplitBox khoi dong pid=" + android.os.Process.myPid()
                + " uid=" + android.os.Process.myUid() + " | " + Build.MANUFACTURER + " " + Build.MODEL
                + " | Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") | "
                + Build.FINGERPRINT);
    }

    public static synchronized void log(String tag, String msg) {
        // The ring and the file get a timestamped line, while logcat gets the line without it
        // because logcat stamps its own time.
        String line = FMT.format(new Date()) + " [" + tag + "] " + msg;
        Log.i(TAG, "[" + tag + "] " + msg);
        RING.addLast(line);
        while (RING.size() > RING_MAX) RING.removeFirst();
        if (file == null) return;
        // Opens in append mode for each line and closes at once, so every line is flushed before
        // log() returns. Write failures are swallowed so logging never throws to callers.
        try (FileWriter fw = new FileWriter(file, true)) {
            fw.write(line);
            fw.write('\n');
        } catch (Throwable ignored) {
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        // Message and stack trace go through a single log() call, so they stay one ring entry and
        // one timestamp.
        log(tag, msg + " :: " + Log.getStackTraceString(t));
    }

    /** maxLines dòng cuối của vòng đệm RAM. */
    public static synchronized String tail(int maxLines) {
        StringBuilder sb = new StringBuilder();
        // Skips the oldest entries so only the last maxLines come back. With 3000 lines and
        // maxLines 200, skip is 2800 and the newest 200 are returned. A maxLines of zero or below
        // gives an empty string.
        int skip = Math.max(0, RING.size() - maxLines), i = 0;
        for (String s : RING) {
            if (i++ < skip) continue;
            sb.append(s).append('\n');
        }
        return sb.toString();
    }

    private static String logcat(String... args) {
        try {
            String[] cmd = new String[args.length + 2];
            // Prefixes "logcat -d", so logcat dumps the current buffer and exits instead of
            // streaming. For example, logcat("-b", "crash") runs logcat -d -b crash.
            cmd[0] = "logcat"; cmd[1] = "-d";
            System.arraycopy(args, 0, cmd, 2, args.length);
            Process p = Runtime.getRuntime().exec(cmd);
            StringBuilder sb = new StringBuilder();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String s; while ((s = r.readLine()) != null) sb.append(s).append('\n');
            } finally {
                p.destroy();
            }
            return sb.toString();
        } catch (Throwable t) {
            // Any failure becomes a one-line note in the bundle instead of an exception.
            return "(khong doc duoc logcat: " + t + ")\n";
        }
    }

    /** Chạy một lệnh, chỉ giữ maxLines dòng đầu của kết quả. */
    private static String cmd(int maxLines, String... args) {
        StringBuilder sb = new StringBuilder();
        try {
            Process p = Runtime.getRuntime().exec(args);
            try (BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "UTF-8"))) {
                String s; int n = 0;
                // Keeps reading to the end of the stream after maxLines and discards the extra
                // lines, so the command's output is fully drained before destroy().
                while ((s = r.readLine()) != null) {
                    if (n++ < maxLines) sb.append(s).append('\n');
                }
            }
            p.destroy();
        } catch (Throwable t) {
            sb.append("(loi: ").append(t).append(")\n");
        }
        return sb.toString();
    }

    /** Gom toàn bộ thông tin chẩn đoán thành một chuỗi. */
    public static String bundle(Context ctx) {
        // Builds its sections in a fixed order: header, app state, the private log file, dumpsys
        // input, window displays, then three logcat slices. Each command and the file read turn
        // their own failure into a text note.
        StringBuilder sb = new StringBuilder();
        synchronized (Logx.class) {
            sb.append("==== SplitBox log ").append(FMT.format(new Date())).append(" ====\n");
        }
        sb.append(App.get().dumpState()).append('\n');
        sb.append("==== log cua app ====\n");

        if (file != null && file.exists()) {
            try (BufferedReader r = new BufferedReader(new FileReader(file))) {
                String s; while ((s = r.readLine()) != null) sb.append(s).append('\n');
            } catch (Throwable t) { sb.append("(loi doc file log: ").append(t).append(")\n"); }
        }
        sb.append("\n==== dumpsys input (cat 1500 dong) ====\n")
          .append(cmd(1500, "dumpsys", "input"));
        sb.append("\n==== dumpsys window displays (cat 400 dong) ====\n")
          .append(cmd(400, "dumpsys", "window", "displays"));
        // Standard tag:level filter. *:S silences every other tag, so only the listed input,
        // window and SplitBox tags pass, and -t 3000 takes the last 3000 such lines.
        sb.append("\n==== logcat loc (Input/Window/SplitBox) ====\n")
          .append(logcat("-v", "threadtime", "-t", "3000",
                  "InputDispatcher:V", "InputManager-JNI:V", "WindowManager:W", "SplitBox:V", "*:S"));
        sb.append("\n==== logcat (crash) ====\n").append(logcat("-b", "crash", "-t", "200"));
        sb.append("\n==== logcat (main, 2500 dong cuoi) ====\n")
          .append(logcat("-v", "threadtime", "-t", "2500"));
        return sb.toString();
    }

    /**
     * Ghi log thành một file mới. Thử thư mục Download công cộng trước, rồi tới các thư mục
     * riêng của app; dừng ở chỗ đầu tiên ghi được.
     *
     * @return đường dẫn file đã ghi, hoặc null nếu không ghi được ở đâu cả.
     */
    public static String export(Context ctx) {
        // The second-resolution timestamp makes each export a new file named
        // splitbox-log-yyyyMMdd-HHmmss.txt.
        String name = "splitbox-log-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".txt";
        // The bundle is built once before any write, so every candidate directory would get the
        // same content.
        String content = bundle(ctx);

        // Directories in order of preference. getExternalFilesDir returns null when shared storage
        // is unavailable, and the loop skips null.
        File[] candidates = {
                new File("/storage/emulated/0/Download/SplitBox"),
                new File("/sdcard/Download/SplitBox"),
                ctx.getExternalFilesDir(null),
                ctx.getFilesDir(),
        };
        for (File dir : candidates) {
            if (dir == null) continue;
            try {
                // The result of mkdirs is ignored. A directory that cannot be made shows up as a
                // stream failure, and the loop moves on to the next candidate.
                dir.mkdirs();
                File out = new File(dir, name);
                try (FileOutputStream os = new FileOutputStream(out)) {
                    os.write(content.getBytes("UTF-8"));
                }
                // Logged only after the stream has closed without error.
                Logx.log("LOG", "Da luu log: " + out);
                return out.getAbsolutePath();
            } catch (Throwable t) {
                Logx.log("LOG", "Khong ghi duoc " + dir + ": " + t);
            }
        }
        // Reached only when every candidate failed or was null.
        return null;
    }
}
