package com.cyrotro.flambesdk.util;

import com.google.common.base.Function;
import com.google.common.base.Optional;

/**
 * What Guava's Optional lacks.
 */
public final class Optionals {

    private Optionals() {
    }

    /**
     * Applies the function to the value when there is one and returns what it gives; absent in,
     * absent out.
     */
    public static <A, B> Optional<B> flatMap(Optional<A> optional, Function<A, Optional<B>> function) {
        if (!optional.isPresent()) {
            return Optional.absent();
        }
        return function.apply(optional.get());
    }
}
