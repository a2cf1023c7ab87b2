/*
 * Checks AllocationTracker's per-thread allocation counter, its stepwise byte formatting and its
 * delta clamping.
 */
package com.lornevo.replay4j.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AllocationTrackerTest {

    /**
     * A volatile static sink lets the array escape, so the JIT can't drop the allocation being
     * measured.
     */
    static volatile Object sink;

    @Test
    void currentThreadAllocationsGrow() {
        long start = AllocationTracker.getCurrentThreadAllocatedBytes();
        sink = new byte[1 << 20];
        long end = AllocationTracker.getCurrentThreadAllocatedBytes();
        // 1 << 20 is 1,048,576 bytes, and the delta must cover at least that array.
        assertTrue(AllocationTracker.calculateDelta(start, end) >= 1 << 20, start + " -> " + end);
    }

    @Test
    void formatsBytesInSteps() {
        assertEquals("N/A", AllocationTracker.formatBytes(-1));
        assertEquals("1023 B", AllocationTracker.formatBytes(1023));
        // 1536 is 1.5 × 1024. String.format builds the expected text with the same locale decimal
        // separator the tracker uses.
        assertEquals(String.format("%.1f KB", 1.5), AllocationTracker.formatBytes(1536));
        assertEquals(String.format("%.1f MB", 3.0), AllocationTracker.formatBytes(3145728));
        // 2L << 30 is 2 GiB, shown with two decimals, where KB and MB show one.
        assertEquals(String.format("%.2f GB", 2.0), AllocationTracker.formatBytes(2L << 30));
    }

    @Test
    void deltaIsNeverNegative() {
        assertEquals(200, AllocationTracker.calculateDelta(300, 500));
        assertEquals(0, AllocationTracker.calculateDelta(500, 300));
        // A start of -1, which formatBytes shows as N/A, gives 0 rather than 501.
        assertEquals(0, AllocationTracker.calculateDelta(-1, 500));
    }
}
