package com.lornevo.replay4j.agent.jdbc;

import com.lornevo.replay4j.core.EventType;
import com.lornevo.replay4j.core.ReplayLogger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;

/**
 * Tee wrapper for ResultSet.
 *
 * <p>Wraps a real ResultSet and logs the results of next() and of
 * get() methods called with arguments.
 *
 * <p>No statement ID is logged; all ResultSets are treated as equivalent.
 */
public class TeeResultSet implements InvocationHandler {

    private final ResultSet realResultSet;
    private final ReplayLogger logger;

    public TeeResultSet(ResultSet realResultSet) {
        this.realResultSet = realResultSet;
        this.logger = ReplayLogger.getInstance();
    }

    public static ResultSet wrap(ResultSet rs) {
        return (ResultSet) Proxy.newProxyInstance(
                TeeResultSet.class.getClassLoader(),
                new Class<?>[]{ResultSet.class},
                new TeeResultSet(rs)
        );
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();
        // Each event is tagged with the calling thread's id.
        long threadId = Thread.currentThread().threadId();

        // Handle next() - log result as JDBC_NEXT
        if ("next".equals(methodName)) {
            // The real call runs first, so if it throws, nothing is logged. The column counter is
            // reset before logging so that the new row's reads start from the first index.
            Object result = invokeReal(method, args);
            // Reset column index for new row
            logger.resetColumnIndex();
            // JDBC_NEXT events are the ones replay consumes through popJdbcNext.
            logger.logBoolean(threadId, EventType.JDBC_NEXT, (Boolean) result);
            return result;
        }

        // For get() methods, log result with column index as JDBC_DATA
        Object result = invokeReal(method, args);

        // Getters without arguments, such as getMetaData or getFetchSize, are not logged. The
        // column index counts reads within the row in call order rather than coming from args, so
        // getString("name") also takes the next index.
        if (methodName.startsWith("get") && args != null && args.length > 0) {
            byte columnIndex = logger.nextColumnIndex();

            // A primitive getter answers 0 or false for SQL NULL, which only wasNull tells apart.
            if (result == null || realResultSet.wasNull()) {
                logger.logNull(threadId, EventType.JDBC_DATA, columnIndex);
            } else if (result instanceof Integer) {
                logger.logInt(threadId, EventType.JDBC_DATA, columnIndex, (Integer) result);
            } else if (result instanceof Long) {
                logger.logLong(threadId, EventType.JDBC_DATA, columnIndex, (Long) result);
            } else if (result instanceof Double) {
                logger.logDouble(threadId, EventType.JDBC_DATA, columnIndex, (Double) result);
            } else if (result instanceof Float) {
                // A float widens to double exactly, so casting back to float on replay recovers
                // the same value.
                logger.logDouble(threadId, EventType.JDBC_DATA, columnIndex, ((Float) result).doubleValue());
            } else if (result instanceof Boolean) {
                // Booleans, shorts and bytes are stored as ints, and replay narrows them back
                // according to the getter's return type.
                logger.logInt(threadId, EventType.JDBC_DATA, columnIndex, ((Boolean) result) ? 1 : 0);
            } else if (result instanceof Short) {
                logger.logInt(threadId, EventType.JDBC_DATA, columnIndex, ((Short) result).intValue());
            } else if (result instanceof Byte) {
                logger.logInt(threadId, EventType.JDBC_DATA, columnIndex, ((Byte) result).intValue());
            } else if (result instanceof String) {
                logger.logString(threadId, EventType.JDBC_DATA, columnIndex, (String) result);
            } else {
                // For other types (byte[], Date, Time, Timestamp, BigDecimal, etc.)
                // log as string representation
                logger.logString(threadId, EventType.JDBC_DATA, columnIndex, result.toString());
            }
        }

        return result;
    }

    /**
     * Calls the real result set and rethrows what it threw, such as an SQLException, unwrapped.
     */
    private Object invokeReal(Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(realResultSet, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
