// The host example: runs a calls file in the APICloud host stand-in (Host) and prints what the script gets.
package cn.talnenor.example;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs a calls file (system property "calls" or env CALLS; example/run FILE sets it): one call a line,
 * {@code Module.method {json}}; prints {@code N = value} for a returned ModuleResult, {@code N < json}
 * for each success callback (when it arrives, any thread), {@code N ! exception} when the call throws
 * (N = line number). Blank lines and lines starting with # are skipped. A line {@code @word rest} runs
 * the action registered for @word in {@link #ACTIONS} with (N, rest). After the last line the main
 * looper runs until nothing has been printed for {@link #QUIET_MS} (at most {@link #MAX_END_MS});
 * when the last line is an @wait, that wait is the end. Env LOG=1 sends android.util.Log to stderr.
 */
@RunWith(RobolectricTestRunner.class)
public class Runner {

    /** An @word line: the Android system's (or the world's) part a job waits for. */
    public interface Action {
        void run(int line, String args) throws Exception;
    }

    /** The actions table: one line an action; each area keeps its code in its own <Area>Actions.java. */
    static final Map<String, Action> ACTIONS = new HashMap<>();
    static {
        ACTIONS.put("@wait", HostActions::waitMs);
        ACTIONS.put("@launch", HostActions::launch);
        ACTIONS.put("@result", HostActions::result);
        ACTIONS.put("@thingEvent", ThingsActions::event);
        ACTIONS.put("@deviceConnect", ChannelActions::deviceConnect);
        ACTIONS.put("@logUpload", ChannelActions::logUpload);
        ACTIONS.put("@fileUpload", ChannelActions::fileUpload);
        ACTIONS.put("@deviceLogs", ChannelActions::deviceLogs);
        ACTIONS.put("@bleMessage", BleActions::message);
        ACTIONS.put("@bone", BoneActions::run);
        ACTIONS.put("@wifi", WifiActions::wifi);
        ACTIONS.put("@hotspot", PhoneApActions::hotspot);
        ACTIONS.put("@account", AccountActions::account);
        ACTIONS.put("@tbAuthorize", AccountActions::tbAuthorize);
        ACTIONS.put("@push", AccountActions::push);
    }

    static final long QUIET_MS = 3000;
    static final long MAX_END_MS = 30000;
    private static volatile long lastOutput;

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("calls", args[0]);
        }
        Result result = JUnitCore.runClasses(Runner.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints one output line, e.g. print(3, "<", json); safe from any thread. */
    public static void print(int line, String kind, Object value) {
        synchronized (System.out) {
            System.out.println(line + " " + kind + " " + value);
            System.out.flush();
        }
        lastOutput = System.currentTimeMillis();
    }

    /** An exception's stack trace to stderr, without the harness and reflection frames below the call. */
    static void trace(Throwable e) {
        StackTraceElement[] frames = e.getStackTrace();
        int keep = frames.length;
        for (int i = 0; i < frames.length; i++) {
            if (frames[i].getClassName().startsWith("cn.talnenor.example.")) {
                keep = i + 1;
                break;
            }
        }
        e.setStackTrace(java.util.Arrays.copyOf(frames, keep));
        e.printStackTrace();
    }

    @Test
    public void run() throws Exception {
        String path = System.getProperty("calls", System.getenv("CALLS"));
        if (path == null) {
            throw new IllegalArgumentException("no calls file: set -Dcalls=FILE or CALLS");
        }
        if (System.getenv("LOG") != null) {
            ShadowLog.stream = System.err;
        }
        List<String> lines = Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8);
        Host.start();
        boolean endsWithWait = false;
        for (int i = 0; i < lines.size(); i++) {
            final int n = i + 1;
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            String rest = parts.length > 1 ? parts[1].trim() : "";
            endsWithWait = false;
            if (line.startsWith("@")) {
                Action action = ACTIONS.get(parts[0]);
                try {
                    if (action == null) {
                        throw new IllegalArgumentException("unknown action " + parts[0]);
                    }
                    action.run(n, rest);
                } catch (Throwable e) {
                    trace(e);
                    print(n, "!", e);
                }
                endsWithWait = "@wait".equals(parts[0]);
            } else {
                int dot = parts[0].indexOf('.');
                if (dot < 0) {
                    print(n, "!", new IllegalArgumentException("not Module.method: " + parts[0]));
                    continue;
                }
                Host.Call call = Host.call(parts[0].substring(0, dot), parts[0].substring(dot + 1), rest,
                        json -> print(n, "<", json));
                if (call.error != null) {
                    trace(call.error);
                    print(n, "!", call.error);
                } else if (call.returned) {
                    print(n, "=", call.result);
                }
            }
            Host.step();
        }
        if (!endsWithWait) {
            long end = System.currentTimeMillis() + MAX_END_MS;
            lastOutput = System.currentTimeMillis();
            while (System.currentTimeMillis() - lastOutput < QUIET_MS && System.currentTimeMillis() < end) {
                Host.step();
            }
        }
    }
}
