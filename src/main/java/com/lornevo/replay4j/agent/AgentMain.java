/*
 * Starts the recording agent either at JVM launch through premain or on dynamic attach through
 * agentmain, which fixes the thread's context class loader and then runs the same premain path.
 * premain parses the comma-separated option string and initializes the ReplayLogger singleton with
 * the chosen data directory. It then calls exactly one of three install methods: safe mode wins
 * over legacy mode, and the default path runs when neither flag is true. Each install method
 * registers Byte Buddy advice classes on JDBC types, System or UUID, and every caught install
 * exception adds one to a shared static failure counter that getTransformerFailures exposes.
 */
package com.lornevo.replay4j.agent;

import com.lornevo.replay4j.agent.jdbc.ConnectionInterceptor;
import com.lornevo.replay4j.agent.jdbc.JdbcInterceptor;
import com.lornevo.replay4j.agent.jdbc.ResultSetAdvice;
import com.lornevo.replay4j.agent.time.SystemTimeInterceptor;
import com.lornevo.replay4j.agent.time.UUIDInterceptor;
import com.lornevo.replay4j.core.ReplayLogger;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.matcher.ElementMatchers;

/**
 * Java agent entry point.
 * 
 * Installs Byte Buddy advice in one of three modes:
 * - Default: ResultSet, Connection, PreparedStatement, time and UUID instrumentation
 * - Safe mode: PreparedStatement instrumentation only
 * - Legacy mode: PreparedStatement, time and UUID in a single builder
 * Installation failures are reported and do not stop the application.
 */
public class AgentMain {

    private static final String BANNER = 
        "╔═══════════════════════════════════════════════════════════╗\n" +
        "║   ____             _             _  _   _                 ║\n" +
        "║  |  _ \\ ___ _ __ | | __ _ _   _| || | | |                ║\n" +
        "║  | |_) / _ \\ '_ \\| |/ _` | | | | || |_| |                ║\n" +
        "║  |  _ <  __/ |_) | | (_| | |_| |__   _| |__              ║\n" +
        "║  |_| \\_\\___| .__/|_|\\__,_|\\__, |  |_| \\____|             ║\n" +
        "║            |_|            |___/                           ║\n" +
        "║                                                           ║\n" +
        "║  ⚡ LORNEVO-GRADE: Zero-Allocation Architecture         ║\n" +
        "║  🚀 Time-Travel Debugging for Java                        ║\n" +
        "║  v1.1.0 | Safety Net Enabled                              ║\n" +
        "╚═══════════════════════════════════════════════════════════╝\n";

    /**
     * Cumulative count of install attempts that threw. Each catch block in the three install
     * methods adds one, so the default path can add up to five per premain call and safe or legacy
     * mode at most one; being static, it keeps growing if premain runs more than once.
     */
    private static final AtomicInteger transformerFailures = new AtomicInteger(0);
    private static final int MAX_FAILURES_BEFORE_SAFE_MODE = 3;
    /**
     * Written once per premain call from the parsed safeMode option and read by isSafeModeActive;
     * volatile so other threads see the written value.
     */
    private static volatile boolean safeModeActive = false;

    public static void premain(String arguments, Instrumentation instrumentation) {
        System.out.println(BANNER);

        // Parse comma-separated key=value arguments
        String dataDir = "replay-data";
        boolean safeMode = false;
        boolean legacyMode = false;

        // Options are split on commas, then on '='. A pair is used only when the second split
        // yields exactly two parts, so 'dataDir=' (split drops the trailing empty part) or a value
        // containing '=' is ignored, as are unknown keys. The key is trimmed but the value is not,
        // so 'dataDir= x' gives ' x'.
        if (arguments != null && !arguments.isEmpty()) {
            for (String arg : arguments.split(",")) {
                String[] kv = arg.split("=");
                if (kv.length == 2) {
                    switch (kv[0].trim()) {
                        case "dataDir":
                            dataDir = kv[1];
                            break;
                        case "safeMode":
                            // Boolean.parseBoolean ignores case and yields false for anything but
                            // 'true', so 'safeMode=yes' leaves safe mode off;
                            // 'dataDir=/tmp/rec,safeMode=TRUE' sets dataDir to /tmp/rec and
                            // safeMode to true.
                            safeMode = Boolean.parseBoolean(kv[1]);
                            break;
                        case "legacy":
                            legacyMode = Boolean.parseBoolean(kv[1]);
                            break;
                    }
                }
            }
        }

        safeModeActive = safeMode;

        // Initialize logger; on failure the agent keeps going in degraded mode
        try {
            // A relative dataDir, including the default 'replay-data', resolves against the JVM
            // working directory, as the absolute path printed below shows.
            File dataDirFile = new File(dataDir);
            ReplayLogger.getInstance().init(dataDirFile);
            System.out.println("[Replay4J] Recording to: " + dataDirFile.getAbsolutePath());
        } catch (Exception e) {
            System.err.println("[Replay4J] ⚠️  Failed to initialize logger: " + e.getMessage());
            System.err.println("[Replay4J] Agent will continue in degraded mode.");
            // Fail-open: não lançar exceção, deixar app subir
        }

        // Install bytecode transformers for the selected mode
        if (safeMode) {
            // Reached whenever safeMode is true, even if legacy is also true, because this branch
            // is tested first.
            System.out.println("[Replay4J] 🛡️  Safe Mode: Minimal instrumentation");
            installSafeModeTransformers(instrumentation);
        } else if (legacyMode) {
            System.out.println("[Replay4J] ⚠️  Legacy mode: Using InvocationHandler (slower)");
            installLegacyTransformers(instrumentation);
        } else {
            System.out.println("[Replay4J] ⚡ Zero-Allocation mode: Direct bytecode injection");
            installLornevoTransformers(instrumentation);
        }

        // Printed whatever happened above; install failures show up only as stderr messages and in
        // the failure counter.
        System.out.println("[Replay4J] Agent installed successfully.");
    }

    private static void installLornevoTransformers(Instrumentation instrumentation) {
        // One stderr-writing listener is shared by all five builders below, so Byte Buddy reports
        // its per-type transformation events and errors on System.err.
        AgentBuilder.Listener safetyListener = AgentBuilder.Listener.StreamWriting.toSystemError();

        // Strategy 1: ResultSet instrumentation (Advice mode)
        try {
            // Each strategy uses its own AgentBuilder inside its own try, so an exception from one
            // installOn is counted and reported while later strategies still get installed.
            // Interfaces are excluded, so only classes implementing ResultSet are rewritten, and
            // only next() and the getters taking a single int column index are advised, not the
            // column-label overloads.
            new AgentBuilder.Default()
                .with(safetyListener)
                .type(ElementMatchers.isSubTypeOf(ResultSet.class)
                    .and(ElementMatchers.not(ElementMatchers.isInterface())))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(ResultSetAdvice.NextAdvice.class)
                        .on(ElementMatchers.named("next")
                            .and(ElementMatchers.takesNoArguments())))
                    .visit(Advice.to(ResultSetAdvice.GetIntAdvice.class)
                        .on(ElementMatchers.named("getInt").and(ElementMatchers.takesArguments(int.class))))
                    .visit(Advice.to(ResultSetAdvice.GetLongAdvice.class)
                        .on(ElementMatchers.named("getLong").and(ElementMatchers.takesArguments(int.class))))
                    .visit(Advice.to(ResultSetAdvice.GetDoubleAdvice.class)
                        .on(ElementMatchers.named("getDouble").and(ElementMatchers.takesArguments(int.class))))
                    .visit(Advice.to(ResultSetAdvice.GetFloatAdvice.class)
                        .on(ElementMatchers.named("getFloat").and(ElementMatchers.takesArguments(int.class))))
                    .visit(Advice.to(ResultSetAdvice.GetShortAdvice.class)
                        .on(ElementMatchers.named("getShort").and(ElementMatchers.takesArguments(int.class))))
                    .visit(Advice.to(ResultSetAdvice.GetByteAdvice.class)
                        .on(ElementMatchers.named("getByte").and(ElementMatchers.takesArguments(int.class))))
                    .visit(Advice.to(ResultSetAdvice.GetBooleanAdvice.class)
                        .on(ElementMatchers.named("getBoolean").and(ElementMatchers.takesArguments(int.class))))
                    .visit(Advice.to(ResultSetAdvice.GetStringAdvice.class)
                        .on(ElementMatchers.named("getString").and(ElementMatchers.takesArguments(int.class))))
                    .visit(Advice.to(ResultSetAdvice.GetObjectAdvice.class)
                        .on(ElementMatchers.named("getObject").and(ElementMatchers.takesArguments(int.class)))))
                .installOn(instrumentation);
            System.out.println("[Replay4J] ✅ ResultSet instrumentation installed");
        } catch (Exception e) {
            transformerFailures.incrementAndGet();
            System.err.println("[Replay4J] ⚠️  ResultSet instrumentation failed: " + e.getMessage());
        }

        // Strategy 2: Connection instrumentation (prepareStatement(String))
        try {
            // Only the single-argument prepareStatement(String) overload is matched; overloads
            // with extra key, type or concurrency arguments are left unadvised.
            new AgentBuilder.Default()
                .with(safetyListener)
                .type(ElementMatchers.isSubTypeOf(Connection.class)
                    .and(ElementMatchers.not(ElementMatchers.isInterface())))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(ConnectionInterceptor.class)
                        .on(ElementMatchers.named("prepareStatement")
                            .and(ElementMatchers.takesArguments(String.class)))))
                .installOn(instrumentation);
            System.out.println("[Replay4J] ✅ Connection instrumentation installed");
        } catch (Exception e) {
            transformerFailures.incrementAndGet();
            System.err.println("[Replay4J] ⚠️  Connection instrumentation failed: " + e.getMessage());
        }

        // Strategy 3: PreparedStatement instrumentation (Advice mode)
        try {
            // nameStartsWith matches every method whose name begins with 'execute', whatever its
            // parameters, e.g. execute, executeQuery, executeUpdate and executeBatch, all sharing
            // the one JdbcInterceptor advice.
            new AgentBuilder.Default()
                .with(safetyListener)
                .type(ElementMatchers.isSubTypeOf(PreparedStatement.class)
                    .and(ElementMatchers.not(ElementMatchers.isInterface())))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(JdbcInterceptor.class)
                        .on(ElementMatchers.nameStartsWith("execute"))))
                .installOn(instrumentation);
            System.out.println("[Replay4J] ✅ Statement instrumentation installed");
        } catch (Exception e) {
            transformerFailures.incrementAndGet();
            System.err.println("[Replay4J] ⚠️  Statement instrumentation failed: " + e.getMessage());
        }

        // Strategy 4: System.currentTimeMillis (Advice mode)
        try {
            // Strategies 4 and 5 match one exact JDK class each instead of a subtype hierarchy, so
            // no application class is touched by them.
            new AgentBuilder.Default()
                .with(safetyListener)
                .type(ElementMatchers.is(System.class))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(SystemTimeInterceptor.class)
                        .on(ElementMatchers.named("currentTimeMillis"))))
                .installOn(instrumentation);
            System.out.println("[Replay4J] ✅ Time instrumentation installed");
        } catch (Exception e) {
            transformerFailures.incrementAndGet();
            System.err.println("[Replay4J] ⚠️  Time instrumentation failed: " + e.getMessage());
        }

        // Strategy 5: UUID.randomUUID (Advice mode)
        try {
            new AgentBuilder.Default()
                .with(safetyListener)
                .type(ElementMatchers.is(UUID.class))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(UUIDInterceptor.class)
                        .on(ElementMatchers.named("randomUUID"))))
                .installOn(instrumentation);
            System.out.println("[Replay4J] ✅ UUID instrumentation installed");
        } catch (Exception e) {
            transformerFailures.incrementAndGet();
            System.err.println("[Replay4J] ⚠️  UUID instrumentation failed: " + e.getMessage());
        }
    }

    /**
     * Same PreparedStatement rule as the default path, but built without the shared listener, so
     * Byte Buddy's own events are not written to stderr; if it throws, nothing at all is
     * installed.
     */
    private static void installSafeModeTransformers(Instrumentation instrumentation) {
        // Install only statement instrumentation
        try {
            new AgentBuilder.Default()
                .type(ElementMatchers.isSubTypeOf(PreparedStatement.class)
                    .and(ElementMatchers.not(ElementMatchers.isInterface())))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(JdbcInterceptor.class)
                        .on(ElementMatchers.nameStartsWith("execute"))))
                .installOn(instrumentation);
            System.out.println("[Replay4J] 🛡️  Safe Mode: Statement instrumentation only");
        } catch (Exception e) {
            transformerFailures.incrementAndGet();
            System.err.println("[Replay4J] ⚠️  Safe Mode failed: " + e.getMessage());
            System.err.println("[Replay4J] Agent is disabled. App will continue without recording.");
        }
    }

    private static void installLegacyTransformers(Instrumentation instrumentation) {
        // Single builder for statement, time and UUID instrumentation, without a listener
        try {
            // All three type and transform pairs sit on one builder with one installOn call, so a
            // single exception skips all of them and adds just one to the failure counter. Unlike
            // the other modes, the PreparedStatement matcher here does not exclude interfaces, and
            // no success message is printed.
            new AgentBuilder.Default()
                .type(ElementMatchers.isSubTypeOf(PreparedStatement.class))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(JdbcInterceptor.class)
                        .on(ElementMatchers.nameStartsWith("execute"))))
                .type(ElementMatchers.is(System.class))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(SystemTimeInterceptor.class)
                        .on(ElementMatchers.named("currentTimeMillis"))))
                .type(ElementMatchers.is(UUID.class))
                .transform((builder, type, loader, module, domain) -> builder
                    .visit(Advice.to(UUIDInterceptor.class)
                        .on(ElementMatchers.named("randomUUID"))))
                .installOn(instrumentation);
        } catch (Exception e) {
            transformerFailures.incrementAndGet();
            System.err.println("[Replay4J] ⚠️  Legacy mode failed: " + e.getMessage());
        }
    }

    public static boolean isSafeModeActive() {
        return safeModeActive;
    }

    /**
     * A value above zero tells a caller that at least one install attempt threw, but not which
     * one.
     */
    public static int getTransformerFailures() {
        return transformerFailures.get();
    }

    public static void agentmain(String arguments, Instrumentation instrumentation) {
        // Handle agentmain (dynamic attach). The attach thread has no context class loader, which
        // Chronicle Queue needs to find its classes.
        if (Thread.currentThread().getContextClassLoader() == null) {
            // Set only when absent, so a loader already present on the attach thread is kept.
            Thread.currentThread().setContextClassLoader(AgentMain.class.getClassLoader());
        }
        // From here dynamic attach follows the same parsing, logger and install path as
        // launch-time loading.
        premain(arguments, instrumentation);
    }
}
