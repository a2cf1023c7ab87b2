package net.openhft.chronicle.core.util;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 *
 * A Builder is used to construct a given type once all required variables have been configured.
 *
 * This interface is implemented automatically for any lambdas. E.g.
 <blockquote><pre>
 final Builder&lt;DateProvider&gt; dateProviderBuilder = () -&gt; DateProvider.UTC;
 </pre></blockquote>

 * @param <T> the type built
 */
@FunctionalInterface
public interface Builder<T> extends Supplier<T> {
    /**
     * Create the type
     * @return the constructed type.
     */
    @NotNull
    T build();

    /**
     * Every call to get invokes build, so any Builder can be passed where a Supplier is expected.
     */
    @Override
    default T get() {
        return build();
    }
}
