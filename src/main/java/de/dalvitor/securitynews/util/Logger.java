/*
 * Static logging front with i, w, e and d levels. Each shorter overload forwards to the
 * three-argument form with null subTag and msg as needed, and those forms have empty bodies, so no
 * output is written. getLoggerCaller finds the app method that made the log call, and
 * generateMessage builds a "[subTag caller] msg" line.
 */
package de.dalvitor.securitynews.util;

/**
 * Generic logger. Log output is disabled.
 */
public class Logger {

    private static final String PACKAGE_NAME = "de.dalvitor.securitynews";

    public static void i(String logTag) {
        i(logTag, null, null);
    }

    public static void i(String logTag, String msg) {
        i(logTag, null, msg);
    }

    public static void i(String logTag, String subTag, String msg) {
    }

    public static void w(String logTag) {
        w(logTag, null, null);
    }

    public static void w(String logTag, String msg) {
        w(logTag, null, msg);
    }

    public static void w(String logTag, String subTag, String msg) {
    }

    public static void e(String logTag) {
        e(logTag, null, null);
    }

    public static void e(String logTag, String msg) {
        e(logTag, null, msg);
    }

    public static void e(String logTag, String subTag, String msg) {
    }

    public static void d(String logTag) {
        d(logTag, null, null);
    }

    public static void d(String logTag, String msg) {
        d(logTag, null, msg);
    }

    public static void d(String logTag, String subTag, String msg) {
    }

    /**
     * Get name of method that makes log statement
     *
     * @return name of caller
     */
    private static String getLoggerCaller() {
        String caller = "";
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();

        for (StackTraceElement s : stackTraceElements) {
            // The stack is scanned from the top, so the Thread frame, this method and the
            // one-letter level methods are passed over and the first remaining app-package frame
            // is taken as the caller.
            if (s.getClassName().contains(PACKAGE_NAME) && !s.getMethodName().matches("^[i|w|d|e]{1}$") && !s.getMethodName().equals("getLoggerCaller")) {
                caller = s.getMethodName();
                break;
            }
        }

        return caller;
    }

    private static String generateMessage(String caller, String subTag, String msg) {
        String out = "[";

        if (subTag != null && !subTag.isEmpty()) {
            out += subTag + " ";
        }

        if (caller != null && !caller.isEmpty()) {
            out += caller;
        } else {
            // With no caller, the trailing space after the subTag is cut: subTag "net", msg "ok"
            // gives "[net" then "[net] ok".
            out = out.substring(0, out.length() - 1);
        }

        out += "]";

        // With all parts present, subTag "net", caller "load" and msg "ok" yield "[net load] ok".
        if (msg != null) {
            out += " " + msg;
        }

        return out;
    }
}
