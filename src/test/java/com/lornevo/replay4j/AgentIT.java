/*
 * Integration tests that start App in a JVM of its own with the packaged agent jar, by -javaagent
 * through run() or by the Attach API, then check what it printed and what it recorded. start()
 * builds the java command line and sends all output to a log file. events() reads a recording
 * directory as a Chronicle queue and renders each document as a "type:fields" string, which
 * assertEvents compares by prefix with lists such as DEMO_EVENTS. The agent.jar system property
 * must name the jar. The last test reads a recording back in this JVM through ReplayController and
 * ReplayResultSet.
 */
package com.lornevo.replay4j;

import com.lornevo.replay4j.agent.jdbc.ReplayResultSet;
import com.lornevo.replay4j.core.ChaosHook;
import com.lornevo.replay4j.core.ReplayController;
import com.lornevo.replay4j.core.ReplayLogger;

import com.sun.tools.attach.VirtualMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.openhft.chronicle.queue.ChronicleQueue;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.WireIn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs {@link App} in JVMs of its own with the packaged agent jar attached, as a user would, and
 * reads what they recorded.
 */
class AgentIT {

    static final String CREATE = "CREATE TABLE t(id INT PRIMARY KEY, name VARCHAR(9))";
    static final String INSERT = "INSERT INTO t VALUES (?, ?)";
    /**
     * Reads id as six numeric types, a boolean, the name twice and its length, so one row covers
     * each getter demo() calls. ORDER BY id fixes the row order and so the order of recorded
     * events.
     */
    static final String SELECT = "SELECT id, CAST(id AS BIGINT), CAST(id AS DOUBLE), CAST(id AS REAL),"
            + " CAST(id AS SMALLINT), CAST(id AS TINYINT), id > 1, name, name, LENGTH(name) FROM t ORDER BY id";

    @TempDir
    Path tmp;

    /** The app the agent is attached to; its first argument picks what it does. */
    public static class App {
        public static void main(String[] args) throws Exception {
            switch (args[0]) {
                // Prints "ready" and blocks on one stdin line so the test can attach the agent
                // before demo() makes any JDBC call.
                case "attach" -> {
                    System.out.println("ready");
                    new BufferedReader(new InputStreamReader(System.in)).readLine();
                    demo();
                }
                case "chaos" -> chaos();
                case "sanitize" -> {
                    // Each payload is decoded as UTF-8, the word secret is replaced by asterisks,
                    // and the result is encoded back; the query below is then recorded through it.
                    ReplayLogger.getInstance().setSanitizer(payload -> new String(payload, StandardCharsets.UTF_8)
                            .replace("secret", "******").getBytes(StandardCharsets.UTF_8));
                    try (Connection c = DriverManager.getConnection("jdbc:h2:mem:app")) {
                        c.prepareStatement("SELECT 'secret'").executeQuery().close();
                    }
                }
                default -> demo();
            }
            System.out.println("app done");
        }

        static void demo() throws SQLException {
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:app")) {
                c.prepareStatement(CREATE).executeUpdate();
                // The third row repeats id 1, so its insert fails with SQLState 23505; the failure
                // is printed and recorded, not thrown out of demo().
                for (Object[] row : new Object[][] {{1, "Ada"}, {2, null}, {1, "Again"}}) {
                    try (PreparedStatement ps = c.prepareStatement(INSERT)) {
                        ps.setInt(1, (Integer) row[0]);
                        ps.setString(2, (String) row[1]);
                        ps.executeUpdate();
                    } catch (SQLException e) {
                        System.out.println("duplicate " + e.getSQLState());
                    }
                }
                try (PreparedStatement ps = c.prepareStatement(SELECT)) {
                    // execute() plus getResultSet(), rather than executeQuery(), so the boolean
                    // execute result is recorded as well as the rows.
                    System.out.println("execute " + ps.execute());
                    ResultSet rs = ps.getResultSet();
                    while (rs.next()) {
                        // Each column is read once per row in index order; getObject(9) reads the
                        // same name that getString(8) does.
                        System.out.println("row " + rs.getInt(1) + " " + rs.getLong(2) + " " + rs.getDouble(3)
                                + " " + rs.getFloat(4) + " " + rs.getShort(5) + " " + rs.getByte(6)
                                + " " + rs.getBoolean(7) + " " + rs.getString(8) + " " + rs.getObject(9)
                                + " " + rs.getInt(10));
                    }
                }
            }
        }

        static void chaos() throws SQLException {
            try (Connection c = DriverManager.getConnection("jdbc:h2:mem:app")) {
                c.prepareStatement(CREATE).executeUpdate();
                // The handler throws on every call, so the insert below fails before it reaches
                // H2.
                ChaosHook.register(target -> {
                    throw new IllegalStateException("chaos on " + target);
                });
                try {
                    c.prepareStatement("INSERT INTO t VALUES (1, 'x')").executeUpdate();
                } catch (IllegalStateException e) {
                    System.out.println("caught " + e.getMessage());
                }
                // Unregistered before the count query so that query runs normally and shows
                // whether the insert added a row.
                ChaosHook.unregister();
                ResultSet rs = c.prepareStatement("SELECT COUNT(*) FROM t").executeQuery();
                rs.next();
                System.out.println("rows " + rs.getInt(1));
            }
        }
    }

    /** What the demo records in default mode, one line per event (see {@link #events}). */
    static final List<String> DEMO_EVENTS = List.of(
            "9:1:" + CREATE, "15:0",
            "9:2:" + INSERT, "15:1",
            "10:2", "15:1",
            "10:2", "14:23505:23505:Unique index or primary key violation:",
            "9:3:" + SELECT, "11:true",
            "12:true", "13:0:I:1", "13:1:L:1", "13:2:D:1.0", "13:3:D:1.0", "13:4:I:1", "13:5:I:1",
            "13:6:I:0", "13:7:S:Ada", "13:8:S:Ada", "13:9:I:3",
            "12:true", "13:0:I:2", "13:1:L:2", "13:2:D:2.0", "13:3:D:2.0", "13:4:I:2", "13:5:I:2",
            "13:6:I:1", "13:7:N", "13:8:N", "13:9:N",
            "12:false");

    @Test
    void defaultModeRecordsStatementsResultsErrorsAndRows() throws Exception {
        String out = run("dataDir=" + tmp, "demo");
        // The app still saw real H2 values with the agent attached; row 2 prints its NULL name as
        // null from both getString and getObject.
        assertTrue(out.contains("row 2 2 2.0 2.0 2 2 true null null"), out);
        assertEvents(DEMO_EVENTS, events(tmp.toFile()));
    }

    @Test
    void safeModeAndLegacyModeRecordStatementResultsOnly() throws Exception {
        for (String mode : List.of("safeMode=true", "legacy=true")) {
            // Each mode records into its own subdirectory named by the text before '=', for
            // example "safeMode".
            Path dir = tmp.resolve(mode.substring(0, mode.indexOf('=')));
            String out = run("dataDir=" + dir + "," + mode, "demo");
            assertTrue(out.contains("app done"), out);
            // In these modes only update counts, the error and the execute result are recorded: no
            // SQL text or ids (9, 10) and no row events (12, 13).
            assertEvents(List.of("15:0", "15:1", "15:1", "14:23505:23505:Unique index", "11:true"),
                    events(dir.toFile()));
        }
    }

    @Test
    void agentmainRecordsLikePremain() throws Exception {
        Path log = tmp.resolve("out.txt");
        Process app = start(List.of(), "attach", log);
        // Polls the log until the app prints "ready", failing early with the log as message if the
        // app has already exited.
        while (!Files.readString(log).contains("ready")) {
            assertTrue(app.isAlive(), Files.readString(log));
            Thread.sleep(50);
        }
        // Attaches to the running JVM by its pid and loads the jar with an argument of the same
        // form -javaagent takes.
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(app.pid()));
        try {
            vm.loadAgent(System.getProperty("agent.jar"), "dataDir=" + tmp.resolve("rec"));
        } finally {
            // Detached in finally so the attach connection is released even if loadAgent throws.
            vm.detach();
        }
        // The newline is sent only after loadAgent has returned, so every JDBC call in demo() runs
        // with the agent installed.
        try (OutputStream in = app.getOutputStream()) {
            in.write('\n');
        }
        assertTrue(app.waitFor(60, TimeUnit.SECONDS));
        assertTrue(Files.readString(log).contains("app done"), Files.readString(log));
        // An agent attached late must record exactly what one given at startup records.
        assertEvents(DEMO_EVENTS, events(tmp.resolve("rec").toFile()));
    }

    @Test
    void unusableDataDirLeavesTheAppRunning() throws Exception {
        // dataDir names a regular file, which the agent can't use as a recording directory.
        Path file = Files.createFile(tmp.resolve("plain-file"));
        String out = run("dataDir=" + file, "demo");
        // The agent reports degraded mode, yet the app's queries still return their rows and the
        // app finishes.
        assertTrue(out.contains("Agent will continue in degraded mode."), out);
        assertTrue(out.contains("row 2 2 2.0 2.0 2 2 true null null") && out.contains("app done"), out);
    }

    @Test
    void chaosHandlerRunsBeforeExecuteAndItsExceptionReachesTheApp() throws Exception {
        String out = run("dataDir=" + tmp, "chaos");
        // The handler's exception reaches the app unchanged, and the target it was given renders
        // with "JDBC" right after "chaos on ".
        assertTrue(out.contains("caught chaos on JDBC"), out);
        // A count of 0 shows that the handler threw before the insert executed.
        assertTrue(out.contains("rows 0"), out);
    }

    @Test
    void sanitizerOutputIsWhatIsWritten() throws Exception {
        String out = run("dataDir=" + tmp, "sanitize");
        assertTrue(out.contains("app done"), out);
        // Compared in full, not by prefix, so the first recorded event is exactly the sanitizer's
        // output under id 1.
        assertEquals("9:1:SELECT '******'", events(tmp.toFile()).get(0));
    }

    @Test
    void recordingReplaysThroughControllerAndResultSet() throws Exception {
        // demo() records in a child JVM first; the checks below read that recording in this JVM.
        run("dataDir=" + tmp, "demo");
        ReplayController controller = ReplayController.getInstance();
        controller.init(tmp.toFile());
        for (String sql : List.of(CREATE, INSERT, INSERT, INSERT, SELECT)) {
            // Replay gives the full SQL in execution order, even for the repeated INSERT that the
            // recording holds as id 2 after its first run.
            assertEquals(sql, controller.popSql());
        }
        // After the five statements the SQL tape is empty, and popSql answers with the empty
        // string rather than null.
        assertEquals("", controller.popSql());
        assertEquals(List.of(0, 1, 1), List.of(controller.popUpdateCount(), controller.popUpdateCount(),
                controller.popUpdateCount()));
        ReplayController.JdbcError error = controller.popError();
        assertEquals("23505", error.sqlState);
        assertEquals(23505, error.errorCode);
        // The recorded message keeps H2's detail: the key comment and the text of the failed
        // statement.
        assertTrue(error.message.contains("/* key:1 */") && error.message.contains("SQL statement:"),
                error.message);
        // Only one error was recorded, so a second pop gives null.
        assertNull(controller.popError());

        ResultSet rs = ReplayResultSet.create();
        for (int id = 1; id <= 2; id++) {
            assertTrue(rs.next());
            assertEquals(id, rs.getInt(1));
            assertEquals(id, rs.getLong(2));
            assertEquals(id, rs.getDouble(3));
            assertEquals(id, rs.getFloat(4));
            assertEquals(id, rs.getShort(5));
            assertEquals(id, rs.getByte(6));
            assertEquals(id > 1, rs.getBoolean(7));
            assertEquals(id == 1 ? "Ada" : null, rs.getString(8));
            // wasNull follows the last getter, so it is true only for row 2's NULL name.
            assertEquals(id == 2, rs.wasNull());
            assertEquals(id == 1 ? "Ada" : null, rs.getString(9));
            // LENGTH of a NULL name replays as the int default 0, with wasNull true.
            assertEquals(id == 1 ? 3 : 0, rs.getInt(10));
            assertEquals(id == 2, rs.wasNull());
        }
        // The recorded final next() of false ends the replayed rows after two.
        assertFalse(rs.next());
        controller.close();
    }

    /**
     * Sizes must match exactly, but each event only has to start with its expected text, so the
     * variable tail of H2's error message needn't be spelled out. A failure shows every actual
     * event.
     */
    static void assertEvents(List<String> expected, List<String> actual) {
        assertEquals(expected.size(), actual.size(), String.join("\n", actual));
        for (int i = 0; i < expected.size(); i++) {
            assertTrue(actual.get(i).startsWith(expected.get(i)), actual.get(i) + " vs " + expected.get(i));
        }
    }

    /** Starts App with the agent attached by -javaagent and returns what it printed. */
    String run(String agentArguments, String scenario) throws Exception {
        // The log holds stdout and stderr together and is read once the app has exited; the exit
        // code itself isn't checked.
        Path log = tmp.resolve(scenario + ".txt");
        Process app = start(List.of("-javaagent:" + System.getProperty("agent.jar") + "=" + agentArguments),
                scenario, log);
        assertTrue(app.waitFor(60, TimeUnit.SECONDS));
        return Files.readString(log);
    }

    static Process start(List<String> agent, String scenario, Path log) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "@jvm.options"));
        command.addAll(agent);
        // The child JVM gets this JVM's class path, so it can load App, H2 and the agent's
        // libraries.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), App.class.getName(), scenario));
        // stderr is merged into stdout and both go to the log file, replacing any earlier file of
        // that name.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    }

    /**
     * Reads a recording as "type:fields" lines: "9:id:sql", "10:id", "11:bool", "12:bool",
     * "13:col:vtype[:value]", "14:payload", "15:count".
     */
    static List<String> events(File dir) {
        List<String> events = new ArrayList<>();
        // The recording directory is opened as a binary Chronicle queue and closed when the method
        // returns.
        try (ChronicleQueue queue = SingleChronicleQueueBuilder.binary(dir).build()) {
            // A new tailer starts at the first document, so events come back in write order.
            ExcerptTailer tailer = queue.createTailer();
            while (true) {
                try (DocumentContext dc = tailer.readingDocument()) {
                    // A document that isn't present marks the end of the queue and ends the read.
                    if (!dc.isPresent()) {
                        return events;
                    }
                    WireIn wire = dc.wire();
                    // Each document starts with ts and tid; they are read and dropped so the event
                    // text doesn't depend on clock or thread.
                    wire.read("ts").int64();
                    wire.read("tid").int64();
                    byte type = wire.read("type").int8();
                    String event = type + ":" + switch (type) {
                        case 9, 10 -> {
                            // The payload starts with a 4-byte id in ByteBuffer's default
                            // big-endian order. For type 9 the rest is the SQL text in UTF-8,
                            // giving for example "9:1:" followed by the CREATE statement.
                            ByteBuffer payload = ByteBuffer.wrap(wire.read("payload").bytes());
                            yield payload.getInt() + (type == 9 ? ":" + StandardCharsets.UTF_8.decode(payload) : "");
                        }
                        // The error payload is UTF-8 text starting with the SQLState twice, as in
                        // "14:23505:23505:Unique index...".
                        case 14 -> new String(wire.read("payload").bytes(), StandardCharsets.UTF_8);
                        case 11, 12 -> wire.read("val").bool();
                        case 15 -> wire.read("val").int32();
                        case 13 -> {
                            byte column = wire.read("col").int8();
                            // Only vtype letters I, L, D and S carry a value field; any other
                            // letter, such as the N recorded for NULL, prints none.
                            char vtype = (char) wire.read("vtype").int8();
                            yield column + ":" + vtype + switch (vtype) {
                                case 'I' -> ":" + wire.read("val").int32();
                                case 'L' -> ":" + wire.read("val").int64();
                                case 'D' -> ":" + wire.read("val").float64();
                                case 'S' -> ":" + wire.read("val").text();
                                default -> "";
                            };
                        }
                        // An unknown type still yields an event, shown as "?", so the size check
                        // in assertEvents catches it.
                        default -> "?";
                    };
                    events.add(event);
                }
            }
        }
    }
}
