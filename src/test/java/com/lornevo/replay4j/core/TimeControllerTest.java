/*
 * Checks TimeController's virtual clock: a time set on a thread is returned only while replay mode
 * is on and only on that thread, and clear returns the thread to the wall clock.
 */
package com.lornevo.replay4j.core;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimeControllerTest {

    @Test
    void virtualTimeAppliesOnlyInReplayModeAndOnlyOnItsThread() throws Exception {
        TimeController.setCurrentTime(42L);
        long before = System.currentTimeMillis();
        assertTrue(TimeController.getCurrentTime() >= before, "wall clock while replay is off");

        TimeController.setReplayMode(true);
        try {
            assertEquals(42L, TimeController.getCurrentTime());
            // supplyAsync runs the call on a pool thread that never set a time.
            long other = CompletableFuture.supplyAsync(TimeController::getCurrentTime).get();
            assertTrue(other >= before, "a thread without virtual time gets the wall clock");
            TimeController.clear();
            assertTrue(TimeController.getCurrentTime() >= before);
        } finally {
            // Replay mode is reset in finally because it is static state shared with other tests.
            TimeController.setReplayMode(false);
        }
    }
}
