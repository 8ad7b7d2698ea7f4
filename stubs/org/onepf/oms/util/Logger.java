package org.onepf.oms.util;

/**
 * Stand-in for OpenIAB's logger. Nothing here switches its logging on, so it logs nothing.
 */
public class Logger {
    public static boolean isLoggable() {
        return false;
    }

    public static void d(Object... msgs) {
    }
}
