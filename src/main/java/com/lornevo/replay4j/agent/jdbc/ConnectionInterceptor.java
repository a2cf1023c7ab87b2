package com.lornevo.replay4j.agent.jdbc;

import com.lornevo.replay4j.core.EventType;
import com.lornevo.replay4j.core.ReplayLogger;
import com.lornevo.replay4j.core.SqlDictionary;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import net.bytebuddy.asm.Advice;

/**
 * Advice for Connection.prepareStatement().
 *
 * Records the prepared SQL through the SQL dictionary: the full string on first
 * occurrence, only the dictionary ID afterwards.
 */
public class ConnectionInterceptor {

    /**
     * Holds the SQL last prepared on each thread until clearCurrentSql(). A later prepare on the
     * same thread overwrites it. Public because the advice is inlined into the driver's class.
     */
    public static final ThreadLocal<String> currentSql = new ThreadLocal<>();

    @Advice.OnMethodEnter
    public static void beforePrepare(@Advice.Argument(0) String sql) {
        // Set before the dictionary lookup and logging, so getCurrentSql() sees this SQL even if
        // either of those throws.
        currentSql.set(sql);

        long threadId = Thread.currentThread().threadId();
        ReplayLogger logger = ReplayLogger.getInstance();

        SqlDictionary.LookupResult result = SqlDictionary.getInstance().lookup(sql);

        if (result.isNew) {
            // First occurrence - record full SQL string
            byte[] sqlBytes = sql.getBytes(StandardCharsets.UTF_8);
            // The payload is a 4-byte big-endian ID followed by the UTF-8 SQL. For example, ID 7
            // with "SELECT 1" gives 4 + 8 = 12 bytes. Capacity matches exactly, so array() is
            // fully filled.
            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES + sqlBytes.length);
            buffer.putInt(result.id);
            buffer.put(sqlBytes);
            logger.log(threadId, EventType.JDBC_PREPARE_NEW, buffer.array());
        } else {
            // Subsequent occurrence - record only ID
            ByteBuffer buffer = ByteBuffer.allocate(Integer.BYTES);
            buffer.putInt(result.id);
            logger.log(threadId, EventType.JDBC_PREPARE, buffer.array());
        }
    }

    /**
     * Get the SQL string being prepared on this thread
     */
    public static String getCurrentSql() {
        return currentSql.get();
    }

    /**
     * Clear the SQL context of this thread
     */
    public static void clearCurrentSql() {
        currentSql.remove();
    }

    /**
     * Get the number of entries in the SQL dictionary
     */
    public static int getDictionarySize() {
        return SqlDictionary.getInstance().size();
    }
}
