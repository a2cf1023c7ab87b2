/*
 * Appends replay records to a Chronicle Queue through one shared instance. init opens the queue
 * once and sets the initialized flag; before that, and again after close, every log method returns
 * without writing. Each record holds a wall-clock timestamp, the caller's thread id and a type
 * byte, followed by a sanitized payload, a boolean, or a column index with a one-character value
 * tag ('I', 'L', 'D', 'S', 'N') and the value. Callers number columns with a per-thread counter
 * that they reset and advance.
 */
package com.lornevo.replay4j.core;

import java.io.File;

import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.wire.DocumentContext;

public class ReplayLogger {
    private static final ReplayLogger INSTANCE = new ReplayLogger();
    private ChronicleQueue queue;
    /**
     * Volatile, so log calls on other threads see the flag that the synchronized init sets and
     * close clears, without taking a lock.
     */
    private volatile boolean initialized = false;
    /**
     * Starts as a pass-through and is applied only to raw byte payloads in log, never to the typed
     * values.
     */
    private Sanitizer sanitizer = Sanitizer.noOp();
    
    /**
     * One appender per thread, acquired lazily on that thread's first write, and again after the
     * queue it came from was closed.
     */
    private final ThreadLocal<ExcerptAppender> threadLocalAppender = new ThreadLocal<>();
    /**
     * Per-thread counter starting at 0, so threads numbering their own columns do not disturb each
     * other.
     */
    private static final ThreadLocal<Integer> columnIndex = ThreadLocal.withInitial(() -> 0);

    private ReplayLogger() {
    }

    public void setSanitizer(Sanitizer sanitizer) {
        this.sanitizer = sanitizer;
    }

    public static ReplayLogger getInstance() {
        return INSTANCE;
    }

    /**
     * The synchronized flag check lets concurrent callers open at most one queue; later calls,
     * even with another directory, are ignored until close.
     */
    public synchronized void init(File queueDir) {
        if (initialized) {
            return;
        }

        queue = SingleChronicleQueueBuilder.binary(queueDir)
                .build();

        initialized = true;
        System.out.println("[Replay4J] Chronicle Queue initialized: " + queueDir.getAbsolutePath());
    }

    private ExcerptAppender getAppender() {
        ExcerptAppender appender = threadLocalAppender.get();
        // Reacquires whenever the cached appender reports closed, so a thread keeps working after
        // its old appender is closed.
        if (appender == null || appender.isClosed()) {
            appender = queue.acquireAppender();
            threadLocalAppender.set(appender);
        }
        return appender;
    }

    public void log(long threadId, byte type, byte[] payload) {
        if (!initialized) {
            return;
        }

        // Sanitize the payload before it is written to the queue
        byte[] safePayload = sanitizer.sanitize(payload);

        // try-with-resources closes the document context, which completes the excerpt; fields go
        // in the fixed order ts, tid, type, then the rest.
        try (DocumentContext dc = getAppender().writingDocument()) {
            dc.wire().write("ts").int64(System.currentTimeMillis())
               .write("tid").int64(threadId)
               .write("type").int8(type)
               .write("payload").bytes(safePayload);
        }
    }

    public void logBoolean(long threadId, byte type, boolean value) {
        if (!initialized) {
            return;
        }

        try (DocumentContext dc = getAppender().writingDocument()) {
            dc.wire().write("ts").int64(System.currentTimeMillis())
               .write("tid").int64(threadId)
               .write("type").int8(type)
               .write("val").bool(value);
        }
    }

    public void logInt(long threadId, byte type, byte colIndex, int value) {
        if (!initialized) {
            return;
        }

        try (DocumentContext dc = getAppender().writingDocument()) {
            dc.wire().write("ts").int64(System.currentTimeMillis())
               .write("tid").int64(threadId)
               .write("type").int8(type)
               .write("col").int8(colIndex)
               .write("vtype").int8((byte)'I')
               .write("val").int32(value);
        }
    }

    public void logLong(long threadId, byte type, byte colIndex, long value) {
        if (!initialized) {
            return;
        }

        try (DocumentContext dc = getAppender().writingDocument()) {
            dc.wire().write("ts").int64(System.currentTimeMillis())
               .write("tid").int64(threadId)
               .write("type").int8(type)
               .write("col").int8(colIndex)
               .write("vtype").int8((byte)'L')
               .write("val").int64(value);
        }
    }

    public void logDouble(long threadId, byte type, byte colIndex, double value) {
        if (!initialized) {
            return;
        }

        try (DocumentContext dc = getAppender().writingDocument()) {
            dc.wire().write("ts").int64(System.currentTimeMillis())
               .write("tid").int64(threadId)
               .write("type").int8(type)
               .write("col").int8(colIndex)
               .write("vtype").int8((byte)'D')
               .write("val").float64(value);
        }
    }

    /**
     * A null string is written as empty text tagged 'S', so a reader sees it the same as "";
     * logNull writes a real null.
     */
    public void logString(long threadId, byte type, byte colIndex, String value) {
        if (!initialized) {
            return;
        }

        try (DocumentContext dc = getAppender().writingDocument()) {
            dc.wire().write("ts").int64(System.currentTimeMillis())
               .write("tid").int64(threadId)
               .write("type").int8(type)
               .write("col").int8(colIndex)
               .write("vtype").int8((byte)'S')
               .write("val").text(value != null ? value : "");
        }
    }



    public void logNull(long threadId, byte type, byte colIndex) {
        if (!initialized) {
            return;
        }

        try (DocumentContext dc = getAppender().writingDocument()) {
            dc.wire().write("ts").int64(System.currentTimeMillis())
               .write("tid").int64(threadId)
               .write("type").int8(type)
               .write("col").int8(colIndex)
               .write("vtype").int8((byte)'N');
        }
    }

    public void resetColumnIndex() {
        columnIndex.set(0);
    }

    /**
     * Returns the current index and then advances it, so after resetColumnIndex the calls return
     * 0, 1, 2; the byte cast turns 128 into -128.
     */
    public byte nextColumnIndex() {
        int idx = columnIndex.get();
        columnIndex.set(idx + 1);
        return (byte) idx;
    }

    public ChronicleQueue getQueue() {
        return queue;
    }

    /**
     * Removes only the calling thread's cached appender. initialized is cleared even when no queue
     * was open, so a later init opens a new one.
     */
    public void close() {
        if (queue != null && !queue.isClosed()) {
            // Remove the appender cached for the current thread
            threadLocalAppender.remove();
            queue.close();
        }
        // Reset initialized state to allow re-initialization after close
        initialized = false;
    }
}
