package com.lornevo.replay4j.agent.jdbc;

import com.lornevo.replay4j.core.ChaosHook;
import com.lornevo.replay4j.core.EventType;
import com.lornevo.replay4j.core.ReplayLogger;

import java.sql.SQLException;

import net.bytebuddy.asm.Advice;
import net.bytebuddy.implementation.bytecode.assign.Assigner;

/**
 * Advice for statement execute(...) calls.
 *
 * The SQL itself is recorded by ConnectionInterceptor on prepareStatement();
 * this interceptor only logs the execution result or the SQLException thrown.
 */
public class JdbcInterceptor {

    /**
     * The chaos handler runs before the statement itself executes.
     */
    @Advice.OnMethodEnter
    public static void beforeExecute() {
        // Apply chaos engineering if active
        if (ChaosHook.isActive()) {
            ChaosHook.apply(ChaosHook.Target.JDBC);
        }
    }

    /**
     * onThrowable makes this exit advice also run when execute throws, so failures get recorded.
     */
    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void afterExecute(@Advice.Return(typing = Assigner.Typing.DYNAMIC) Object returnValue,
                                    @Advice.Thrown Throwable throwable) {
        long threadId = Thread.currentThread().threadId();
        ReplayLogger logger = ReplayLogger.getInstance();

        if (throwable != null) {
            // Log SQLException with full state information
            if (throwable instanceof SQLException sqlEx) {
                // The payload is "sqlState:errorCode:message". ReplayController splits it with
                // limit 3, so colons inside the message survive. A null SQLState is written as
                // "null".
                String errorPayload = sqlEx.getSQLState() + ":"
                        + sqlEx.getErrorCode() + ":"
                        + sqlEx.getMessage();
                logger.log(threadId, EventType.JDBC_ERROR, errorPayload.getBytes());
            }
            // Throwables other than SQLException are not recorded, and a failed call never logs a
            // result.
            return;
        }

        try {
            // Other return types, such as a ResultSet, are not logged here.
            if (returnValue instanceof Integer) {
                // executeUpdate() count (INSERT, UPDATE, DELETE)
                logger.logInt(threadId, EventType.JDBC_UPDATE, (byte) 0, (int) returnValue);
            } else if (returnValue instanceof Boolean) {
                // execute() result
                logger.logBoolean(threadId, EventType.JDBC_EXECUTE, (boolean) returnValue);
            }
        } catch (Exception ignored) {
            // Never crash the application due to logging failure
        }
    }
}
