package cn.edu.valtarix.tsmart.core.cfa.model.util;

import com.google.common.base.Function;

import javax.annotation.Nullable;

/**
 * This a static sugar helper class to provide the paradigm of casting to a function.
 */
public class CastToFunction<A, B> implements Function<A, B> {

    public static <X,Y> CastToFunction<X, Y> create() {
        return new CastToFunction<X, Y>();
    }

    @Nullable
    @Override
    public B apply(@Nullable A input) {
        // Unchecked cast, which erasure turns into a no-op here. A wrong type fails with
        // ClassCastException only where the result is used. Null passes through.
        return (B)input;
    }
}
