package com.lornevo.replay4j.core;

import java.lang.management.ManagementFactory;

/**
 * Tracks per-thread memory allocations using com.sun.management.ThreadMXBean.
 */
public class AllocationTracker {

    private static final com.sun.management.ThreadMXBean threadBean;
    private static final boolean SUPPORTED;

    static {
        // The try block assigns locals, not the final fields. This way each final field gets
        // exactly one assignment even when initialization throws.
        com.sun.management.ThreadMXBean bean = null;
        boolean supported = false;

        try {
            java.lang.management.ThreadMXBean genericBean = ManagementFactory.getThreadMXBean();

            if (genericBean instanceof com.sun.management.ThreadMXBean) {
                bean = (com.sun.management.ThreadMXBean) genericBean;

                if (!bean.isThreadAllocatedMemorySupported()) {
                    System.err.println("[Replay4J] ⚠️ Memory tracking not supported by JVM");
                } else {
                    // Counting is switched on here. Without it, getThreadAllocatedBytes reports
                    // -1.
                    bean.setThreadAllocatedMemoryEnabled(true);
                    supported = true;
                    System.out.println("[Replay4J] 🔬 Memory Watchpoints available (ThreadMXBean)");
                }
            } else {
                System.err.println("[Replay4J] ⚠️ HotSpot ThreadMXBean not available");
            }
        } catch (Exception e) {
            // Any failure leaves tracking unsupported, so the getters return 0.
            System.err.println("[Replay4J] ⚠️ Memory tracking initialization failed: " + e.getMessage());
        }

        threadBean = bean;
        SUPPORTED = supported;
    }

    /**
     * Get current thread's cumulative allocated bytes.
     * @return bytes allocated by this thread, or 0 if unsupported
     */
    public static long getCurrentThreadAllocatedBytes() {
        if (threadBean == null || !SUPPORTED) {
            return 0;
        }

        long threadId = Thread.currentThread().threadId();
        // The value is cumulative over the thread's life. Take two snapshots and use
        // calculateDelta for a span.
        return threadBean.getThreadAllocatedBytes(threadId);
    }

    /**
     * Get allocated bytes for a specific thread.
     * @param threadId the thread ID
     * @return bytes allocated by that thread, or 0 if unsupported
     */
    public static long getThreadAllocatedBytes(long threadId) {
        if (threadBean == null || !SUPPORTED) {
            return 0;
        }
        return threadBean.getThreadAllocatedBytes(threadId);
    }

    /**
     * Check if allocation tracking is supported.
     * @return true if ThreadMXBean is available and supports allocation tracking
     */
    public static boolean isSupported() {
        return SUPPORTED;
    }

    /**
     * Format byte count for human-readable display.
     * @param bytes byte count
     * @return formatted string with appropriate unit
     */
    public static String formatBytes(long bytes) {
        // Negative input, such as -1 from an unavailable measurement, prints "N/A". For example,
        // 1536 gives "1.5 KB" and 3145728 gives "3.0 MB".
        if (bytes < 0) {
            return "N/A";
        } else if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
        } else {
            return String.format("%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * Calculate allocation delta between two snapshots.
     * @param startBytes snapshot at start
     * @param endBytes snapshot at end
     * @return allocation delta in bytes
     */
    public static long calculateDelta(long startBytes, long endBytes) {
        // A negative snapshot means no measurement, so the delta is 0. A negative difference is
        // clamped too: start 500, end 300 gives 0.
        if (startBytes < 0 || endBytes < 0) {
            return 0;
        }
        return Math.max(0, endBytes - startBytes);
    }
}
