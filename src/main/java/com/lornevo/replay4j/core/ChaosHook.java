package com.lornevo.replay4j.core;

import java.util.function.Consumer;

/**
 * ChaosHook - Global extension point for chaos engineering and testing.
 *
 * Test code registers a handler; interceptors call ChaosHook.apply() on
 * intercepted operations.
 */
public class ChaosHook {

    public enum Target {
        JDBC,
        HTTP,
        TIME,
        RANDOM
    }

    // Global registry for chaos handlers
    private static volatile Consumer<Target> chaosHandler = null;

    /**
     * Register a chaos handler that will be called on every intercepted operation.
     * @param handler A consumer that receives the Target type being invoked
     */
    public static void register(Consumer<Target> handler) {
        // The newest registration replaces any earlier one, so only one handler is active at a
        // time.
        chaosHandler = handler;
    }

    /**
     * Unregister the current chaos handler, returning to normal operation.
     */
    public static void unregister() {
        chaosHandler = null;
    }

    /**
     * Called by interceptors on instrumented operations.
     * If a handler is registered, it is invoked with the Target type.
     * If no handler is registered, this incurs minimal overhead (one volatile read).
     *
     * @param target The type of operation being intercepted
     */
    public static void apply(Target target) {
        // The handler is read once into a local, so an unregister between the check and the call
        // cannot lead to a null call.
        Consumer<Target> handler = chaosHandler;
        if (handler != null) {
            // The handler runs synchronously on the intercepted thread. apply does not catch what
            // it throws.
            handler.accept(target);
        }
    }

    /**
     * Check if chaos engineering is currently active.
     * @return true if a chaos handler is registered
     */
    public static boolean isActive() {
        return chaosHandler != null;
    }
}
