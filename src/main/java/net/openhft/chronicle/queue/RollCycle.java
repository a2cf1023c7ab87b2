package net.openhft.chronicle.queue;

import net.openhft.chronicle.core.time.TimeProvider;

import org.jetbrains.annotations.NotNull;

/**
 * Defines how often to roll a message queue
 */
public interface RollCycle {

    /**
     * 1 << 15 = 32768.
     */
    int MAX_INDEX_COUNT = (1 << 15);

    /** @return The queue name format accepting a single integer argument for the cycle */
    @NotNull
    String format();

    /** @return The number of milliseconds in each cycle */
    int lengthInMillis();

    int defaultIndexCount();

    int defaultIndexSpacing();

    /**
     * This method turns a current time in milliseconds since UTC into a cycle number
     *
     * @param time      a time provider
     * @param epoch     offset in milliseconds since January 1, 1970 UTC Time
     * @return a cycle number
     */
    default int current(@NotNull TimeProvider time, long epoch) {
        // Integer division truncates: with a one-day length of 86400000 ms and 172800000 ms since
        // epoch, the cycle is 2. Times less than one cycle before epoch also give 0.
        return (int) ((time.currentTimeMillis() - epoch) / lengthInMillis());
    }

    long toIndex(int cycle, long sequenceNumber);

    long toSequenceNumber(long index);

    int toCycle(long index);

    long maxMessagesPerCycle();
}
