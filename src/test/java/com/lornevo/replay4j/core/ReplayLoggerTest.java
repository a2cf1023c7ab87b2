/*
 * Checks that the ReplayLogger singleton, once closed and initialised on a new directory, sends
 * writes from an already used thread to the new queue. A single-thread executor makes both writes
 * come from the same thread. Replaying "second" gives the true written after the second init, then
 * false, the empty-tape answer, so nothing else was written there.
 */
package com.lornevo.replay4j.core;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayLoggerTest {

    @Test
    void aWorkerThreadWritesToTheQueueOfAnInitAfterClose(@TempDir Path dir) throws Exception {
        ReplayLogger logger = ReplayLogger.getInstance();
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            logger.init(dir.resolve("first").toFile());
            worker.submit(() -> logger.logBoolean(1, EventType.JDBC_NEXT, false)).get();
            logger.close();
            logger.init(dir.resolve("second").toFile());
            worker.submit(() -> logger.logBoolean(1, EventType.JDBC_NEXT, true)).get();
            logger.close();
        } finally {
            worker.shutdown();
        }
        ReplayController controller = ReplayController.getInstance();
        controller.init(dir.resolve("second").toFile());
        assertTrue(controller.popJdbcNext());
        assertFalse(controller.popJdbcNext());
        controller.close();
    }
}
