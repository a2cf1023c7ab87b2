/*
 * Loads a recorded Chronicle Queue into in-memory FIFO tapes and hands the values back one at a
 * time during replay. init opens the queue, and preloadTapes reads every document present at that
 * moment, sorting each by event type into the UUID, SQL, next(), column data, update count and
 * error tapes. next() results and column data are also queued per recording thread id. Pop methods
 * consume from these tapes and return a fixed fallback when one runs dry, while push methods feed
 * the global tapes only. All state lives in the one shared instance, so pops return recorded data
 * only after init.
 */
package com.lornevo.replay4j.core;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.wire.DocumentContext;

/**
 * Replay controller holding the recorded tapes.
 * JDBC_NEXT and JDBC_DATA are kept per thread as well as in a global FIFO;
 * all other streams use a global FIFO.
 */
public class ReplayController {

    /**
     * Created eagerly; the tapes stay empty until init runs.
     */
    private static final ReplayController INSTANCE = new ReplayController();

    // Critical state
    private boolean replayMode = false;

    // Chronicle Queue
    private ChronicleQueue queue;
    private ExcerptTailer tailer;

    // --- GLOBAL FIFO TAPES ---
    private final ConcurrentLinkedQueue<UUID> uuidTape = new ConcurrentLinkedQueue<>();

    /**
     * Each next() and data value is stored both here and in its thread's queue, and popping from
     * one leaves the other copy in place.
     */
    private final ConcurrentLinkedQueue<Boolean> jdbcNextTape = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<TypedValue> jdbcDataTape = new ConcurrentLinkedQueue<>();

    // SQL strings
    private final ConcurrentLinkedQueue<String> sqlTape = new ConcurrentLinkedQueue<>();

    // Update Counts (Global FIFO)
    private final ConcurrentLinkedQueue<Integer> updateCountTape = new ConcurrentLinkedQueue<>();

    // Error Reconstruction (Global FIFO)
    private final ConcurrentLinkedQueue<JdbcError> errorTape = new ConcurrentLinkedQueue<>();

    // --- THREAD SPECIFIC TAPES ---
    private final Map<Long, ConcurrentLinkedQueue<TypedValue>> jdbcDataByThread = new ConcurrentHashMap<>();
    private final Map<Long, ConcurrentLinkedQueue<Boolean>> jdbcNextByThread = new ConcurrentHashMap<>();
    private ReplayController() {}

    public static ReplayController getInstance() { return INSTANCE; }

    /**
     * Opens the queue in binary form at the given directory and loads it fully before returning;
     * the tailer is read only here, so events appended later are not loaded.
     */
    public void init(File queueDir) {
        this.queue = SingleChronicleQueueBuilder.binary(queueDir).build();
        this.tailer = queue.createTailer();
        preloadTapes();
    }

    private void preloadTapes() {
        // Maps dictionary id to SQL text for this load only; a JDBC_PREPARE refers back to the
        // text of an earlier JDBC_PREPARE_NEW with the same id.
        Map<Integer, String> sqlById = new HashMap<>();
        while (true) {
            // Each pass reads one document and closes its context before the next read; the loop
            // ends at the first read that finds no document.
            try (DocumentContext dc = tailer.readingDocument()) {
                if (!dc.isPresent()) break;

                // tid is the recording thread's id and keys the per-thread queues.
                long threadId = dc.wire().read("tid").int64();
                byte type = dc.wire().read("type").int8();

                // Event types with no case here, such as the HTTP and time events, are read past
                // and dropped.
                switch (type) {
                    case EventType.UUID_GEN:
                        byte[] uuidBytes = dc.wire().read("payload").bytes();
                        // The payload is the UUID's text form, turned back into characters with
                        // the platform default charset.
                        uuidTape.offer(UUID.fromString(new String(uuidBytes)));
                        break;

                    // Both start with the 4-byte big-endian dictionary id; only the first
                    // occurrence (JDBC_PREPARE_NEW) follows it with the UTF-8 SQL.
                    case EventType.JDBC_PREPARE_NEW:
                    case EventType.JDBC_PREPARE:
                        ByteBuffer sqlPayload = ByteBuffer.wrap(dc.wire().read("payload").bytes());
                        int sqlId = sqlPayload.getInt();
                        if (type == EventType.JDBC_PREPARE_NEW) {
                            sqlById.put(sqlId, StandardCharsets.UTF_8.decode(sqlPayload).toString());
                        }
                        // For example, NEW with id 7 and "SELECT 1" followed by PREPARE 7 queues
                        // "SELECT 1" twice; an id with no earlier text still adds one entry, the
                        // empty string.
                        sqlTape.offer(sqlById.getOrDefault(sqlId, ""));
                        break;

                    case EventType.JDBC_NEXT:
                        boolean nextVal = dc.wire().read("val").bool();
                        jdbcNextTape.offer(nextVal);
                        getOrCreateNextQueue(threadId).offer(nextVal);
                        break;

                    case EventType.JDBC_DATA:
                        // col and vtype are read before the value, because readTypedValue needs
                        // vtype to choose how to read val.
                        byte colIndex = dc.wire().read("col").int8();
                        byte vtype = dc.wire().read("vtype").int8();
                        TypedValue tv = readTypedValue(dc, vtype, colIndex);
                        jdbcDataTape.offer(tv);
                        getOrCreateDataQueue(threadId).offer(tv);
                        break;

                    case EventType.JDBC_UPDATE:
                        updateCountTape.offer(dc.wire().read("val").int32());
                        break;

                    case EventType.JDBC_ERROR:
                        byte[] errorBytes = dc.wire().read("payload").bytes();
                        // The split limit of 3 keeps colons inside the message: "23505:0:dup: key"
                        // gives state 23505, code 0 and message "dup: key"; payloads with fewer
                        // than three parts are dropped.
                        String[] parts = new String(errorBytes).split(":", 3);
                        if (parts.length >= 3) {
                            errorTape.offer(new JdbcError(parts[0], Integer.parseInt(parts[1]), parts[2]));
                        }
                        break;
                }
            }
        }
    }
    private ConcurrentLinkedQueue<Boolean> getOrCreateNextQueue(long threadId) {
        return jdbcNextByThread.computeIfAbsent(threadId, k -> new ConcurrentLinkedQueue<>());
    }
    private ConcurrentLinkedQueue<TypedValue> getOrCreateDataQueue(long threadId) {
        return jdbcDataByThread.computeIfAbsent(threadId, k -> new ConcurrentLinkedQueue<>());
    }
    private TypedValue readTypedValue(DocumentContext dc, byte vtype, byte colIndex) {
        switch (vtype) {
            case 'I': return new TypedValue(colIndex, vtype, dc.wire().read("val").int32());
            case 'L': return new TypedValue(colIndex, vtype, dc.wire().read("val").int64());
            case 'D': return new TypedValue(colIndex, vtype, dc.wire().read("val").float64());
            case 'S': return new TypedValue(colIndex, vtype, dc.wire().read("val").text());
            default: return new TypedValue(colIndex, (byte) 'N', null);
        }
    }


    public void setReplayMode(boolean replayMode) { this.replayMode = replayMode; }

    public boolean isReplayMode() {
        return replayMode;
    }

    // --- API: Global FIFO (Best effort ordering) ---

    public UUID popUUID() {
        // Outside replay mode a fresh random UUID is returned and the tape is left untouched.
        if (!replayMode) return UUID.randomUUID();
        UUID uuid = uuidTape.poll();
        if (uuid == null) {
            System.err.println("[Replay4J] WARNING: UUID tape exhausted");
            // Once the tape runs out, every call warns and returns the same fixed UUID.
            return new UUID(0, 0);
        }
        return uuid;
    }



    public boolean popJdbcNext() {
        Boolean val = jdbcNextTape.poll();
        if (val == null) {
            System.err.println("[Replay4J] WARNING: JDBC_NEXT tape exhausted");
            // false reads to the caller as "no more rows".
            return false;
        }
        return val;
    }

    // Thread-specific NEXT
    public boolean popJdbcNext(long threadId) {
        // Only a thread id seen as a recorded tid has a queue in this map.
        ConcurrentLinkedQueue<Boolean> queue = jdbcNextByThread.get(threadId);
        if (queue == null) {
            // The global tape is used only when this thread recorded no values; once its own
            // values are used up, it gets the exhausted answer rather than the global copies.
            return popJdbcNext();  // Fall back to global only if NO events for this thread
        }
        Boolean val = queue.poll();
        // A drained queue gives null, which is mapped to false.
        return val != null ? val : false;
    }

    // Global DATA
    public TypedValue popJdbcData() {
        TypedValue val = jdbcDataTape.poll();
        if (val == null) {
            System.err.println("[Replay4J] WARNING: JDBC_DATA tape exhausted");
            // The fallback is a null-typed value at column 0, so callers get a SQL NULL rather
            // than an exception.
            return new TypedValue((byte) 0, (byte) 'N', null);
        }
        return val;
    }

    // Thread-specific DATA
    public TypedValue popJdbcData(long threadId) {
        // Unlike the global pop, an emptied per-thread queue prints no warning.
        ConcurrentLinkedQueue<TypedValue> queue = jdbcDataByThread.get(threadId);
        if (queue == null) {
            return popJdbcData();  // Fall back only if NO events for this thread
        }
        TypedValue val = queue.poll();
        // A drained queue maps to a null-typed value at column 0.
        return val != null ? val : new TypedValue((byte) 0, (byte) 'N', null);
    }

    /**
     * The number of values at the head of the global data tape whose column indexes run 0, 1, 2
     * and so on: the getters the recorded run called on the row that replays next. Nothing is
     * consumed.
     */
    public int peekJdbcRowWidth() {
        // Column indexes 0, 1, 2, 0, 1 at the head give 3; a head starting at 1 gives 0. The
        // iteration is weakly consistent, so concurrent pops may shift the result.
        int width = 0;
        for (TypedValue tv : jdbcDataTape) {
            if (tv.columnIndex != width) break;
            width++;
        }
        return width;
    }

    public String popSql() {
        String sql = sqlTape.poll();
        if (sql == null) {
            System.err.println("[Replay4J] WARNING: SQL tape exhausted");
            return "";
        }
        return sql;
    }

    public int popUpdateCount() {
        Integer count = updateCountTape.poll();
        if (count == null) {
            System.err.println("[Replay4J] WARNING: UPDATE_COUNT tape exhausted");
            // An exhausted tape warns and reports an update count of 0.
            return 0;
        }
        return count;
    }

    public JdbcError popError() {
        return errorTape.poll();  // Return null if empty
    }

    // --- Recording helpers ---

    public void pushUUID(UUID uuid) { uuidTape.offer(uuid); }
    /**
     * Only the global tapes are fed, so values pushed here reach popJdbcNext(threadId) and
     * popJdbcData(threadId) only through their fallback, for threads with no queue of their own.
     */
    public void pushJdbcNext(boolean val) { jdbcNextTape.offer(val); }
    public void pushJdbcData(TypedValue val) { jdbcDataTape.offer(val); }
    public void pushSql(String sql) { sqlTape.offer(sql); }
    public void pushUpdateCount(int count) { updateCountTape.offer(count); }
    public void pushError(JdbcError error) { errorTape.offer(error); }

    /**
     * Closing the queue leaves the preloaded tapes in memory, so pops keep working after close.
     */
    public void close() {
        if (queue != null && !queue.isClosed()) {
            queue.close();
        }
    }

    // --- Data classes ---
    public static class TypedValue {
        /**
         * The recorded per-row position, paired with the type tag chosen in readTypedValue.
         */
        public final byte columnIndex;
        public final byte valueType;
        public final Object value;

        public TypedValue(byte columnIndex, byte valueType, Object value) {
            this.columnIndex = columnIndex;
            this.valueType = valueType;
            this.value = value;
        }

        public int asInt() {
            // Numbers narrow as Java casts do, so a Long 5000000000 gives 705032704 and a Double
            // 3.9 gives 3; text is parsed and may throw NumberFormatException; null gives 0.
            if (value instanceof Number) return ((Number) value).intValue();
            if (value instanceof String) return Integer.parseInt((String) value);
            return 0;
        }

        public long asLong() {
            if (value instanceof Number) return ((Number) value).longValue();
            if (value instanceof String) return Long.parseLong((String) value);
            return 0;
        }

        public double asDouble() {
            if (value instanceof Number) return ((Number) value).doubleValue();
            if (value instanceof String) return Double.parseDouble((String) value);
            return 0.0;
        }

        public String asString() {
            // A null value stays null here rather than becoming the text "null".
            return value != null ? value.toString() : null;
        }

        public boolean isNull() {
            // True for an 'N' tag or for a missing value, so an 'S' entry read back as null text
            // also counts as null.
            return valueType == 'N' || value == null;
        }
    }

    /**
     * Built from the three colon-separated parts of a JDBC_ERROR payload, in the order state,
     * code, message.
     */
    public static class JdbcError {
        public final String sqlState;
        public final int errorCode;
        public final String message;

        public JdbcError(String sqlState, int errorCode, String message) {
            this.sqlState = sqlState;
            this.errorCode = errorCode;
            this.message = message;
        }
    }
}
