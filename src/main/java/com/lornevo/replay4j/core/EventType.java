package com.lornevo.replay4j.core;

/**
 * Event type constants for Replay4J recording system.
 */
public class EventType {
    // HTTP events
    public static final byte HTTP_IN = 1;
    /**
     * These bytes are written as the event type and matched by ReplayController. Changing a value
     * breaks reading existing recordings.
     */
    public static final byte HTTP_OUT = 2;

    // JDBC events
    public static final byte JDBC_PREPARE = 10;        // Dictionary ID lookup (existing SQL)
    public static final byte JDBC_PREPARE_NEW = 9;     // First occurrence (full SQL string)
    public static final byte JDBC_EXECUTE = 11;        // execute() result (boolean)
    public static final byte JDBC_NEXT = 12;           // ResultSet.next()
    public static final byte JDBC_DATA = 13;           // Individual getXxx() calls (typed values)
    public static final byte JDBC_ERROR = 14;          // Exceptions with state info
    public static final byte JDBC_UPDATE = 15;         // Update count for INSERT/UPDATE/DELETE

    // System events
    public static final byte TIME_CHECK = 20;

    // Random events
    public static final byte UUID_GEN = 30;

    /**
     * This shares the value 2 with HTTP_OUT, so the two cannot be told apart once written.
     */
    @Deprecated
    public static final byte JDBC_OUT = 2;

    private EventType() {
        // Prevent instantiation
    }
}
