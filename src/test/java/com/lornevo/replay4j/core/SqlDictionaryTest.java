/*
 * Checks how the SqlDictionary singleton numbers SQL text and what happens at its size limit. Each
 * test clears the dictionary first because the instance is shared.
 */
package com.lornevo.replay4j.core;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SqlDictionaryTest {

    final SqlDictionary dictionary = SqlDictionary.getInstance();

    @Test
    void givesEachSqlOneIdFromOne() {
        dictionary.clear();
        SqlDictionary.LookupResult first = dictionary.lookup("SELECT 1");
        assertEquals(1, first.id);
        assertTrue(first.isNew);
        assertEquals(2, dictionary.lookup("SELECT 2").id);
        SqlDictionary.LookupResult again = dictionary.lookup("SELECT 1");
        assertEquals(1, again.id);
        // A repeated text keeps its id and isn't reported as new.
        assertFalse(again.isNew);
        assertEquals("SELECT 2", dictionary.getSql(2));
        // Id 3 was never assigned, so getSql gives null.
        assertNull(dictionary.getSql(3));

        dictionary.clear();
        assertEquals(0, dictionary.size());
        // clear restarts numbering, so the next text gets id 1 again.
        assertEquals(1, dictionary.lookup("SELECT 2").id);
    }

    @Test
    void aFullDictionaryAnswersIdZero() {
        dictionary.clear();
        for (int i = 0; i < 10000; i++) {
            dictionary.lookup("SELECT " + i);
        }
        // With 10000 entries holding ids 1 to 10000, a new text gets id 0 and is reported new but
        // isn't stored, since size stays 10000.
        SqlDictionary.LookupResult overflow = dictionary.lookup("SELECT -1");
        assertEquals(0, overflow.id);
        assertTrue(overflow.isNew);
        assertEquals(10000, dictionary.size());
        // Existing entries still resolve; "SELECT 0" was added first, so it keeps id 1.
        assertEquals(1, dictionary.lookup("SELECT 0").id);
    }
}
