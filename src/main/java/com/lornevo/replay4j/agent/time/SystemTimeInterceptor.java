/*
 * Exit advice for currentTimeMillis: runs any chaos handler for TIME, then in replay mode replaces
 * the returned time with the controlled one.
 */
package com.lornevo.replay4j.agent.time;

import com.lornevo.replay4j.core.ChaosHook;
import com.lornevo.replay4j.core.TimeController;

import net.bytebuddy.asm.Advice;

public class SystemTimeInterceptor {
    @Advice.OnMethodExit
    public static void afterCurrentTimeMillis(@Advice.Return(readOnly = false) long returnValue) {
        // Apply chaos engineering if active
        if (ChaosHook.isActive()) {
            ChaosHook.apply(ChaosHook.Target.TIME);
        }

        if (TimeController.isReplayMode()) {
            // Because readOnly is false, this assignment becomes the caller's result.
            returnValue = TimeController.getCurrentTime();
        }
    }
}
