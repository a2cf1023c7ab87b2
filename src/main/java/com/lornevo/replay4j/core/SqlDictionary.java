/*
 * Assigns integer ids to SQL strings through one shared instance. lookup returns the stored id, or
 * stores the next id counting from 1. Once 10000 strings are stored, it returns id 0 marked new
 * and stores nothing. getSql maps an id back by scanning the entries.
 */
package com.lornevo.replay4j.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SqlDictionary {
    private static final SqlDictionary INSTANCE = new SqlDictionary();
    
    private final ConcurrentHashMap<String, Integer> sqlToId = new ConcurrentHashMap<>();
    private final AtomicInteger idCounter = new AtomicInteger(1);
    
    private static final int MAX_DICTIONARY_SIZE = 10000;

    private SqlDictionary() {}

    public static SqlDictionary getInstance() {
        return INSTANCE;
    }

    public LookupResult lookup(String sql) {
        Integer existingId = sqlToId.get(sql);
        if (existingId != null) {
            return new LookupResult(existingId, false);
        }
        
        if (sqlToId.size() >= MAX_DICTIONARY_SIZE) {
            return new LookupResult(0, true);
        }
        
        int newId = idCounter.getAndIncrement();
        // If another thread stored the same string first, its id wins and newId is dropped, which
        // leaves a gap in the sequence.
        Integer race = sqlToId.putIfAbsent(sql, newId);
        if (race != null) {
            return new LookupResult(race, false);
        }
        
        return new LookupResult(newId, true);
    }

    /**
     * Linear scan over the entries; returns null for an unknown id, including 0.
     */
    public String getSql(int id) {
        for (Map.Entry<String, Integer> entry : sqlToId.entrySet()) {
            if (entry.getValue() == id) {
                return entry.getKey();
            }
        }
        return null;
    }

    public void clear() {
        sqlToId.clear();
        idCounter.set(1);
    }

    public int size() {
        return sqlToId.size();
    }

    public static class LookupResult {
        public final int id;
        public final boolean isNew;

        public LookupResult(int id, boolean isNew) {
            this.id = id;
            this.isNew = isNew;
        }
    }
}
