/*
 * Pushes values straight onto the ReplayController singleton's global tape and reads them back
 * through ReplayResultSet to pin down its conversions. Each getter takes the next pushed value in
 * order, whatever column index it is given, so the getter's return type decides how that value is
 * converted. No next() call is needed before reading.
 */
package com.lornevo.replay4j.agent.jdbc;

import com.lornevo.replay4j.core.ReplayController;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReplayResultSetTest {

    final ReplayController controller = ReplayController.getInstance();

    void push(char type, Object value) {
        push(0, type, value);
    }

    void push(int column, char type, Object value) {
        // Column and type letter are narrowed to bytes, the form TypedValue takes.
        controller.pushJdbcData(new ReplayController.TypedValue((byte) column, (byte) type, value));
    }

    @Test
    void getterReturnTypeDecidesTheConversion() throws Exception {
        push('I', 1);
        push('I', 0);
        push('S', "12.50");
        push('S', "2024-01-02");
        push('S', "2024-01-02 03:04:05.5");
        push('D', 2.5);
        push('S', "text");
        push('L', 5L);
        ResultSet rs = ReplayResultSet.create();
        assertTrue(rs.getBoolean(1));
        assertFalse(rs.getBoolean(1));
        // S values are parsed by the getter: a decimal string, a date and a timestamp each become
        // their JDBC type.
        assertEquals(new BigDecimal("12.50"), rs.getBigDecimal(1));
        assertEquals(Date.valueOf("2024-01-02"), rs.getDate(1));
        assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.5"), rs.getTimestamp(1));
        assertEquals(2.5f, rs.getFloat(1));
        assertEquals("text", rs.getObject(1));
        // getObject returns the stored value as it is: a String for S, a Long for L.
        assertEquals(5L, rs.getObject(1));
    }

    @Test
    void unconvertibleValuesGiveTheTypeDefault() throws Exception {
        push('S', "abc");
        push('S', "abc");
        push('S', "not a date");
        ResultSet rs = ReplayResultSet.create();
        // Strings that don't parse give the type default: 0 for int, null for BigDecimal and Date.
        assertEquals(0, rs.getInt(1));
        assertNull(rs.getBigDecimal(1));
        assertNull(rs.getDate(1));
        // The value wasn't NULL, only unconvertible, so wasNull stays false even after a null
        // result.
        assertFalse(rs.wasNull());
    }

    @Test
    void columnCountIsTheRecordedRowWidthAndTakesNoValue() throws Exception {
        push(0, 'S', "kept");
        push(1, 'I', 1);
        push(0, 'S', "next row");
        ResultSet rs = ReplayResultSet.create();
        // The count comes from the recorded columns 0 and 1 of the first row, and reading it
        // consumes no value, so getString(1) still gets "kept".
        assertEquals(2, rs.getMetaData().getColumnCount());
        assertEquals("kept", rs.getString(1));
        assertEquals(1, rs.getInt(2));
        assertEquals("next row", rs.getString(1));
    }
}
