/*
 * Exit advice for UUID.randomUUID that runs any chaos handler for RANDOM and, on threads switched
 * to replay, returns recorded UUIDs in the order they were added.
 */
package com.lornevo.replay4j.agent.time;

import com.lornevo.replay4j.core.ChaosHook;

import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;

import net.bytebuddy.asm.Advice;

public class UUIDInterceptor {
    private static final ConcurrentLinkedDeque<UUID> recordedUUIDs = new ConcurrentLinkedDeque<>();
    /**
     * Held per thread, so setReplayMode affects only the calling thread, while the recorded UUIDs
     * are shared by all threads.
     */
    private static final ThreadLocal<Boolean> replayMode = ThreadLocal.withInitial(() -> false);

    public static void setReplayMode(boolean enabled) {
        replayMode.set(enabled);
    }

    public static void addRecordedUUID(UUID uuid) {
        recordedUUIDs.addLast(uuid);
    }

    public static void clearRecordedUUIDs() {
        recordedUUIDs.clear();
    }

    @Advice.OnMethodExit
    public static void afterRandomUUID(@Advice.Return(readOnly = false) UUID returnValue) {
        // Apply chaos engineering if active
        if (ChaosHook.isActive()) {
            ChaosHook.apply(ChaosHook.Target.RANDOM);
        }

        if (replayMode.get() && !recordedUUIDs.isEmpty()) {
            // Another thread may drain the deque after the isEmpty check, so a null poll leaves
            // the generated UUID in place.
            UUID recorded = recordedUUIDs.pollFirst();
            if (recorded != null) {
                returnValue = recorded;
            }
        }
    }
}
