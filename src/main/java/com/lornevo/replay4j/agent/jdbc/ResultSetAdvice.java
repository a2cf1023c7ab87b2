/*
 * Byte Buddy exit advice that records what a JDBC ResultSet hands back. Each next() result is
 * logged as a JDBC_NEXT boolean, and each getter's value as a JDBC_DATA event tagged with a
 * per-row column position. next() resets the logger's column counter and every getter advances it,
 * so the data events of one row are numbered in the order the getters ran. Every advice uses the
 * shared ReplayLogger singleton, does nothing unless its queue is open, and keeps any failure from
 * reaching the driver call it is inlined into.
 */
package com.lornevo.replay4j.agent.jdbc;

import com.lornevo.replay4j.core.EventType;
import com.lornevo.replay4j.core.ReplayLogger;

import java.sql.ResultSet;

import net.bytebuddy.asm.Advice;

/**
 * Advice for ResultSet.next() and the getXxx() methods.
 *
 * Captures the next() return value, then all subsequent getXxx()
 * calls. Each getXxx() includes a column index to support interleaved getter calls.
 */
public class ResultSetAdvice {

    public static class NextAdvice {
        /**
         * Runs on exit from next(), so the logged value is the driver's real answer: true when the
         * cursor moved onto a row, false once the rows are used up.
         */
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return boolean result) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                // With no queue, or a closed one, the advice returns before the counter reset, so
                // a recording that is not open leaves both the tape and the column numbering
                // untouched.
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                // Reset column index for this row
                logger.resetColumnIndex();
                // Log whether this row exists
                logger.logBoolean(Thread.currentThread().threadId(), EventType.JDBC_NEXT, result);
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    /**
     * Every getter advice follows the same pattern: record only with an open queue, take the next
     * column index, log the value (a null where it is SQL NULL), and swallow any Throwable.
     */
    public static class GetIntAdvice {
        /**
         * Runs after the driver has read the column, which is what lets the wasNull() call below
         * refer to this very read.
         */
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return int value,
                                  @Advice.Argument(0) int columnIndex,
                                  @Advice.This ResultSet resultSet) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                // The position is drawn before the null check, so a SQL NULL column still uses up
                // one place; a row read as getInt, a NULL getInt, then getInt is numbered as three
                // consecutive positions.
                byte colIdx = logger.nextColumnIndex();
                // SQL NULL reads as 0, so wasNull tells whether the value or a null is logged.
                if (resultSet.wasNull()) {
                    // logNull writes the column position with no value, so the row still has one
                    // event per getter call.
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    logger.logInt(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value);
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    /**
     * Same pattern as the int getter, but the full 64-bit value goes through logLong, so a value
     * such as 5000000000 is kept whole.
     */
    public static class GetLongAdvice {
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return long value,
                                  @Advice.Argument(0) int columnIndex,
                                  @Advice.This ResultSet resultSet) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                byte colIdx = logger.nextColumnIndex();
                // wasNull is asked of the same ResultSet the getter ran on, because a primitive
                // getter returns 0 both for a real 0 and for SQL NULL.
                if (resultSet.wasNull()) {
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    logger.logLong(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value);
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    /**
     * Records the double unchanged through logDouble; a SQL NULL, which the driver returns as 0.0,
     * is told apart only by wasNull.
     */
    public static class GetDoubleAdvice {
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return double value,
                                  @Advice.Argument(0) int columnIndex,
                                  @Advice.This ResultSet resultSet) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                byte colIdx = logger.nextColumnIndex();
                if (resultSet.wasNull()) {
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    logger.logDouble(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value);
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    public static class GetFloatAdvice {
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return float value,
                                  @Advice.Argument(0) int columnIndex,
                                  @Advice.This ResultSet resultSet) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                byte colIdx = logger.nextColumnIndex();
                if (resultSet.wasNull()) {
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    // The float is widened to double for logDouble, so the tape holds the float's
                    // exact binary value: 0.1f is stored as 0.10000000149011612, not 0.1.
                    logger.logDouble(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value);
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    public static class GetShortAdvice {
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return short value,
                                  @Advice.Argument(0) int columnIndex,
                                  @Advice.This ResultSet resultSet) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                byte colIdx = logger.nextColumnIndex();
                if (resultSet.wasNull()) {
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    // The short is widened to int and logged as an int value, so on the tape it
                    // has the same form as an int column.
                    logger.logInt(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value);
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    public static class GetByteAdvice {
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return byte value,
                                  @Advice.Argument(0) int columnIndex,
                                  @Advice.This ResultSet resultSet) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                byte colIdx = logger.nextColumnIndex();
                if (resultSet.wasNull()) {
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    // The byte widens to int with its sign kept, so a byte -1 is logged as the int
                    // -1, not 255.
                    logger.logInt(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value);
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    public static class GetBooleanAdvice {
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return boolean value,
                                  @Advice.Argument(0) int columnIndex,
                                  @Advice.This ResultSet resultSet) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                byte colIdx = logger.nextColumnIndex();
                if (resultSet.wasNull()) {
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    // Booleans are stored as the int 1 for true and 0 for false, so the event has
                    // the same shape as an integer column.
                    logger.logInt(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value ? 1 : 0);
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    /**
     * No ResultSet is bound here: a String getter returns null for SQL NULL, so the null check on
     * the value takes the place of wasNull().
     */
    public static class GetStringAdvice {
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return String value,
                                  @Advice.Argument(0) int columnIndex) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                byte colIdx = logger.nextColumnIndex();
                if (value == null) {
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    logger.logString(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value);
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }

    /**
     * Only the text survives on the tape and the object's Java type is lost; a BigDecimal 12.50 is
     * stored as the string "12.50".
     */
    public static class GetObjectAdvice {
        @Advice.OnMethodExit
        public static void onExit(@Advice.Return Object value,
                                  @Advice.Argument(0) int columnIndex) {
            try {
                ReplayLogger logger = ReplayLogger.getInstance();
                if (logger.getQueue() == null || logger.getQueue().isClosed()) {
                    return;
                }
                byte colIdx = logger.nextColumnIndex();
                if (value == null) {
                    logger.logNull(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx);
                } else {
                    // Naive serialization: use toString()
                    logger.logString(Thread.currentThread().threadId(), EventType.JDBC_DATA, colIdx, value.toString());
                }
            } catch (Throwable ignored) {
                // Never crash the application due to logging failure
            }
        }
    }
}
