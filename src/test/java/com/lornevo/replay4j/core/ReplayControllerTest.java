package com.lornevo.replay4j.core;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayControllerTest {

    final ReplayController controller = ReplayController.getInstance();

    @Test
    void emptyTapesAnswerPlaceholders() {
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
        assertTrue(controller.popJdbcNext(Thread.currentThread().threadId()));
        assertEquals(7, controller.popJdbcData(Thread.currentThread().threadId()).asInt());
    }

    @Test
    void popUUIDOutsideReplayModeLeavesTheTape() {
        UUID recorded = UUID.randomUUID();
        controller.pushUUID(recorded);
        assertNotEquals(recorded, controller.popUUID());
        controller.setReplayMode(true);
        try {
            assertEquals(recorded, controller.popUUID());
        } finally {
            controller.setReplayMode(false);
        }
    }
}
