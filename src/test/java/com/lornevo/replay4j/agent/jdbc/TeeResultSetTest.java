/*
 * Records rows by reading an H2 result set through TeeResultSet while the ReplayLogger singleton
 * writes to a temp directory. It then loads that directory into ReplayController and reads the
 * same rows back from ReplayResultSet. The logger is closed before the controller's init so the
 * recording is complete when it is read. Values replay in recorded order, so the replay side reads
 * the columns in the same order the tee side did.
 */
package com.lornevo.replay4j.agent.jdbc;

import com.lornevo.replay4j.core.ReplayController;
import com.lornevo.replay4j.core.ReplayLogger;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TeeResultSetTest {

    @Test
    void rowsReadThroughTheTeeReplay(@TempDir Path dir) throws Exception {
        ReplayLogger.getInstance().init(dir.toFile());
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:tee")) {
            ResultSet rs = TeeResultSet.wrap(c.prepareStatement(
                    "SELECT * FROM (VALUES (1, 'Ada', 2.5, 4), (2, NULL, 0.5, NULL)) ORDER BY 1").executeQuery());
            while (rs.next()) {
                rs.getInt(1);
                rs.getString(2);
                rs.getDouble(3);
                rs.getInt(4);
            }
            rs.close();
            // next() on the closed tee throws SQLException, as a closed JDBC result set does.
            assertThrows(SQLException.class, rs::next);
        }
        ReplayLogger.getInstance().close();

        ReplayController.getInstance().init(dir.toFile());
        ResultSet replay = ReplayResultSet.create();
        assertTrue(replay.next());
        assertEquals(1, replay.getInt(1));
        assertEquals("Ada", replay.getString(2));
        assertEquals(2.5, replay.getDouble(3));
        assertEquals(4, replay.getInt(4));
        assertTrue(replay.next());
        assertEquals(2, replay.getInt(1));
        assertNull(replay.getString(2));
        assertTrue(replay.wasNull());
        assertEquals(0.5, replay.getDouble(3));
        // wasNull tracks only the last getter, so a non-NULL double after a NULL string resets it
        // to false.
        assertFalse(replay.wasNull());
        assertEquals(0, replay.getInt(4));
        assertTrue(replay.wasNull());
        // The recorded last next() returned false, so replay ends after two rows.
        assertFalse(replay.next());
        ReplayController.getInstance().close();
    }
}
