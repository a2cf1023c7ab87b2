/*
 * Supplies the current time in milliseconds. It returns the wall clock unless replay mode is on
 * and the calling thread has set a virtual time, which it returns instead. clear drops only that
 * thread's value.
 */
package com.lornevo.replay4j.core;

public class TimeController {
    private static volatile boolean replayModeEnabled = false;
    private static final ThreadLocal<Long> threadLocalTime = new ThreadLocal<>();

    public static void setReplayMode(boolean enabled) {
        replayModeEnabled = enabled;
    }

    public static boolean isReplayMode() {
        return replayModeEnabled;
    }

    public static void setCurrentTime(long time) {
        threadLocalTime.set(time);
    }

    /**
     * Clears the virtual time for the current thread.
     */
    public static void clear() {
        threadLocalTime.remove();
    }

    public static long getCurrentTime() {
        if (!replayModeEnabled) {
            return System.currentTimeMillis();
        }
        Long virtualTime = threadLocalTime.get();
        return virtualTime != null ? virtualTime : System.currentTimeMillis();
    }
}
