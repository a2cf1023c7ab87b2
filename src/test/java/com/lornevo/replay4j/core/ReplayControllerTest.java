/*
 * Tests the tapes of the ReplayController singleton: what each pop answers when nothing is
 * recorded, how pops given a thread id relate to the global tape, and how popUUID depends on
 * replay mode. The controller is shared by every test in the JVM, so tests that turn replay mode
 * on turn it off again in a finally block.
 */
package com.lornevo.replay4j.core;

import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayControllerTest {

    final ReplayController controller = ReplayController.getInstance();

    @Test
    void emptyTapesAnswerPlaceholders() {
        // Empty tapes answer with a placeholder rather than null, except popError: false, a NULL
        // value, the empty string, 0, then null.
        assertFalse(controller.popJdbcNext());
        assertTrue(controller.popJdbcData().isNull());
        assertEquals("", controller.popSql());
        assertEquals(0, controller.popUpdateCount());
        assertNull(controller.popError());
        controller.setReplayMode(true);
        try {
            assertEquals(new UUID(0, 0), controller.popUUID());
        } finally {
            controller.setReplayMode(false);
        }
    }

    @Test
    void threadPopsFallBackToTheGlobalTape() {
        controller.pushJdbcNext(true);
        controller.pushJdbcData(new ReplayController.TypedValue((byte) 0, (byte) 'I', 7));
        // Values pushed without a thread id go on the global tape, which a pop for this thread
        // falls back to when the thread has nothing of its own.
        assertTrue(controller.popJdbcNext(Thread.currentThread().threadId()));
        assertEquals(7, controller.popJdbcData(Thread.currentThread().threadId()).asInt());
    }

    @Test
    void aThreadThatUsedUpItsRecordedValuesGetsNoneFromTheGlobalTape(@TempDir Path dir) {
        long threadId = 1234;
        // Events are written under thread id 1234, so init builds a tape for that thread as well
        // as the global one.
        ReplayLogger.getInstance().init(dir.toFile());
        ReplayLogger.getInstance().logBoolean(threadId, EventType.JDBC_NEXT, true);
        ReplayLogger.getInstance().logInt(threadId, EventType.JDBC_DATA, (byte) 0, 7);
        ReplayLogger.getInstance().close();
        controller.init(dir.toFile());
        assertTrue(controller.popJdbcNext(threadId));
        assertEquals(7, controller.popJdbcData(threadId).asInt());
        // Once thread 1234 has used up its own values, its pops give empty answers instead of
        // falling back.
        assertFalse(controller.popJdbcNext(threadId));
        assertTrue(controller.popJdbcData(threadId).isNull());
        // The global copies are still there for pops without a thread.
        assertTrue(controller.popJdbcNext());
        assertEquals(7, controller.popJdbcData().asInt());
        controller.close();
    }

    @Test
    void popUUIDOutsideReplayModeLeavesTheTape() {
        UUID recorded = UUID.randomUUID();
        controller.pushUUID(recorded);
        // Outside replay mode the recorded UUID is neither returned nor consumed; the replay-mode
        // pop below still finds it.
        assertNotEquals(recorded, controller.popUUID());
        controller.setReplayMode(true);
        try {
            assertEquals(recorded, controller.popUUID());
        } finally {
            controller.setReplayMode(false);
        }
    }
}
