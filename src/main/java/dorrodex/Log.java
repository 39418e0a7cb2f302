package dorrodex;

import java.util.HashSet;

final class Log {

    // Off by default. Enables dev messages and stack traces.
    static volatile boolean dev = false;

    static void info(String msg) {
        System.out.println("[ProjectViewpoint] " + msg);
    }

    /** Verbose diagnostic, printed only when dev is on. */
    static void dev(String msg) {
        if (dev) System.out.println("[ProjectViewpoint][dev] " + msg);
    }

    static void warn(String msg) {
        System.out.println("[ProjectViewpoint][warn] " + msg);
    }

    /**
     * Shares the key set with error() but has no size cap, so each distinct key warns once.
     */
    static void warnOnce(String key, String msg) {
        synchronized (once) {
            if (!once.add(key)) return;
        }
        warn(msg);
    }

    private static final HashSet<String> once = new HashSet<>();

    /**
     * "[ProjectViewpoint][error]" line. Identical failures are logged once (bounded set);
     * full stack trace only under dev, a 1-line summary otherwise.
     */
    static void error(String where, Throwable t) {
        // The key is location, exception class and top frame, so the same fault from the same
        // place logs once.
        String key = "E:" + where + ":" + t.getClass().getName() + ":" + firstFrame(t);
        synchronized (once) {
            // Past 512 keys, every new error is suppressed too, which keeps the set from growing
            // without bound.
            if (once.size() > 512) return;
            if (!once.add(key)) return;
        }
        System.out.println("[ProjectViewpoint][error] " + where + ": " + t);
        if (dev) t.printStackTrace(System.out);
    }

    private static String firstFrame(Throwable t) {
        StackTraceElement[] st = t.getStackTrace();
        return st == null || st.length == 0 ? "?" : st[0].getClassName() + "." + st[0].getMethodName() + ":"
                + st[0].getLineNumber();
    }

    private Log() {}
}
