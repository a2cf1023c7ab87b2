package com.lornevo.replay4j.agent.jdbc;

import com.lornevo.replay4j.core.ReplayController;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Dynamic proxy implementation for ResultSet in REPLAY phase.
 *
 * <p>Row advances and column reads return recorded values from the log.
 *
 * <p>ResultSets are created without any correlation to the recording
 * context; all returned ResultSets are equivalent.
 */
public class ReplayResultSet implements InvocationHandler {

    private final ReplayController controller;
    private boolean closed = false;
    private boolean lastWasNull = false;

    /**
     * Every instance takes the controller singleton, so all open result sets draw from one shared
     * sequence of recorded values.
     */
    public ReplayResultSet() {
        this.controller = ReplayController.getInstance();
    }

    public static ResultSet create() {
        return (ResultSet) Proxy.newProxyInstance(
                ReplayResultSet.class.getClassLoader(),
                new Class<?>[]{ResultSet.class},
                new ReplayResultSet()
        );
    }

    /**
     * Dispatch is by method name only, so overloads such as getInt(int) and getInt(String) behave
     * alike and argument values are ignored.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String methodName = method.getName();

        // Handle close
        if ("close".equals(methodName)) {
            // Closing only changes what isClosed reports; later calls still read from the log.
            closed = true;
            return null;
        }

        if ("isClosed".equals(methodName)) {
            return closed;
        }

        // Handle wasNull - returns last null state
        if ("wasNull".equals(methodName)) {
            return lastWasNull;
        }

        // Handle next() - returns recorded boolean
        if ("next".equals(methodName)) {
            return controller.popJdbcNext();
        }

        // Handle getMetaData (not recorded) - return stub
        if ("getMetaData".equals(methodName)) {
            return createStubMetaData();
        }

        // Handle getXxx() - returns recorded value
        if (methodName.startsWith("get")) {
            // Every remaining method starting with get consumes one recorded value in call order,
            // including getters without a column argument. getMetaData is tested above so that it
            // consumes none.
            ReplayController.TypedValue tv = controller.popJdbcData();
            // This is set before returning, so wasNull always describes the most recent getter.
            lastWasNull = tv.isNull();

            if (tv.isNull()) {
                // A primitive return type needs a non-null value, because a proxy returning null
                // for one throws NullPointerException.
                return getDefaultForType(method.getReturnType());
            }

            return convertToType(tv, method.getReturnType());
        }

        // Any other method - return safe defaults
        return getDefaultForType(method.getReturnType());
    }

    /**
     * Convert TypedValue to requested type.
     */
    private Object convertToType(ReplayController.TypedValue tv, Class<?> targetType) {
        // Recorded values carry no target type, so conversion follows the getter's declared return
        // type. Booleans, shorts and bytes arrive as ints and floats as doubles, and they are
        // narrowed here.
        try {
            if (targetType == String.class) {
                return tv.asString();
            }
            if (targetType == Object.class) {
                // getObject gives the value as recorded: Integer, Long, Double or String.
                return tv.value;
            }
            if (targetType == int.class || targetType == Integer.class) {
                return tv.asInt();
            }
            if (targetType == long.class || targetType == Long.class) {
                return tv.asLong();
            }
            if (targetType == double.class || targetType == Double.class) {
                return tv.asDouble();
            }
            if (targetType == float.class || targetType == Float.class) {
                return (float) tv.asDouble();
            }
            if (targetType == boolean.class || targetType == Boolean.class) {
                // This matches the recorder's 1/0 encoding of booleans; any non-zero int reads as
                // true.
                return tv.asInt() != 0;
            }
            if (targetType == short.class || targetType == Short.class) {
                return (short) tv.asInt();
            }
            if (targetType == byte.class || targetType == Byte.class) {
                return (byte) tv.asInt();
            }
            if (targetType == BigDecimal.class) {
                return new BigDecimal(tv.asString());
            }
            if (targetType == Date.class) {
                // Date, Time and Timestamp valueOf accept the text their toString produces, which
                // is how the recorder stores them.
                return Date.valueOf(tv.asString());
            }
            if (targetType == Time.class) {
                return Time.valueOf(tv.asString());
            }
            if (targetType == Timestamp.class) {
                return Timestamp.valueOf(tv.asString());
            }
            if (targetType == byte[].class) {
                String s = tv.asString();
                return s != null ? s.getBytes() : new byte[0];
            }
        } catch (Exception e) {
            // Conversion failed - return default
            System.err.println("[Replay4J] WARNING: Could not convert value to "
                    + targetType.getSimpleName());
        }

        // This is reached for unlisted types such as Blob, which yield null. It is also reached
        // after a failed conversion, such as a NumberFormatException from BigDecimal.
        return getDefaultForType(targetType);
    }

    /**
     * Get default value for a type.
     */
    private Object getDefaultForType(Class<?> type) {
        // Wrapper and reference types get null; only primitives need a value.
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == double.class) return 0.0;
        if (type == float.class) return 0.0f;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        return null;
    }

    /**
     * Create a stub ResultSetMetaData.
     * The column count is the width of the recorded row that replays next; a few other methods
     * return fixed values and all others null.
     */
    private ResultSetMetaData createStubMetaData() {
        return (ResultSetMetaData) Proxy.newProxyInstance(
                ReplayResultSet.class.getClassLoader(),
                new Class<?>[]{ResultSetMetaData.class},
                (proxy, method, args) -> {
                    // Return safe defaults for common methods
                    if ("getColumnCount".equals(method.getName())) {
                        return controller.peekJdbcRowWidth();
                    }
                    if ("getColumnName".equals(method.getName())) {
                        // getColumnName(3) yields "col3". The index is not checked against the
                        // column count.
                        return "col" + args[0];
                    }
                    if ("getColumnTypeName".equals(method.getName())) {
                        return "VARCHAR";
                    }
                    return null;
                }
        );
    }
}
