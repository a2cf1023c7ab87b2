package net.openhft.chronicle.core.values;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

/**
 * Interface that allows direct read/write access to replace a <tt>short</tt> field.
 * <p>
 * See {@link LongValue} for a detailed explanation and rationale.
 */
public interface ShortValue {
    /**
     * Return the short value. The field value will be automatically fetched i.e. actually read from the underlying store.
     * @return short value
     * @throws IllegalStateException if the object is queued and asserts are enabled when no longer valid
     * @throws BufferUnderflowException if asserts are enabled and the value is beyond the limit of a buffer
     */
    short getValue() throws IllegalStateException, BufferUnderflowException;
    /**
     * Update the field value, i.e. actually writes to the underlying store.
     * @param value non-atomic short value
     * @throws IllegalStateException if the object is queued and asserts are enabled when no longer valid
     * @throws BufferOverflowException if asserts are enabled and the value is beyond the limit of a buffer
     */
    void setValue(short value) throws IllegalStateException, BufferOverflowException;
    /**
     * Perform a non-atomic <tt>add</tt> on the field value. The field value will be automatically fetched i.e. actually read from
     * the underlying store, and written back after the add is performed.
     * @param addition to add to current value (non-atomic)
     * @return new value
     * @throws IllegalStateException if the object is queued and asserts are enabled when no longer valid
     * @throws BufferUnderflowException if asserts are enabled and the value is beyond the limit of a buffer
     * @throws BufferOverflowException if asserts are enabled and the value is beyond the limit of a buffer
     */
    short addValue(short addition) throws IllegalStateException, BufferUnderflowException, BufferOverflowException;
}
