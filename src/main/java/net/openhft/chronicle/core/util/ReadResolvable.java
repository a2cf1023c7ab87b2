/*
 * Resolves an object by calling its own readResolve if it is ReadResolvable, passing a
 * Serializable to ObjectUtils, and otherwise returning it unchanged.
 */
package net.openhft.chronicle.core.util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface ReadResolvable<T> {
    @SuppressWarnings("unchecked")
    static <T> T readResolve(Object o) {
        if (o instanceof ReadResolvable) {
            return (T) ((ReadResolvable) o).readResolve();
        } else if (o instanceof Serializable) {
            return (T) ObjectUtils.readResolve(o);
        } else {
            return (T) o;
        }
    }
    @NotNull
    T readResolve();
}
