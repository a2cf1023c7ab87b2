/*
 * Checks that AgentMain.premain carries on when every Instrumentation method throws, and that it
 * counts each failed transformer install. The count is a static total that carries over between
 * calls. The totals show how many installs each mode tries: safe mode 1, default mode 5 more,
 * legacy mode 1 more.
 */
package com.lornevo.replay4j.agent;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AgentMainTest {

    @Test
    void everyFailedInstallIsCounted(@TempDir Path dir) {
        Instrumentation refusing = (Instrumentation) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Instrumentation.class}, (proxy, method, args) -> {
                    throw new UnsupportedOperationException(method.getName());
                });
        AgentMain.premain("dataDir=" + dir + ",safeMode=true", refusing);
        assertEquals(1, AgentMain.getTransformerFailures());
        AgentMain.premain("dataDir=" + dir, refusing);
        assertEquals(6, AgentMain.getTransformerFailures());
        AgentMain.premain("dataDir=" + dir + ",legacy=true", refusing);
        assertEquals(7, AgentMain.getTransformerFailures());
    }
}
