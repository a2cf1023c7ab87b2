/*
 * Transforms a payload before logging; noOp returns it unchanged.
 */
package com.lornevo.replay4j.core;

public interface Sanitizer {
    byte[] sanitize(byte[] payload);

    static Sanitizer noOp() {
        return payload -> payload;
    }
}
