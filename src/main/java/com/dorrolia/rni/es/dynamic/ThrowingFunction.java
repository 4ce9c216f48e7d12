package com.dorrolia.rni.es.dynamic;

import java.io.IOException;

/**
 * A function which can throw an exception.
 * @param <T> the input type.
 * @param <R> the result type.
 */
@FunctionalInterface
public interface ThrowingFunction<T, R> {

    /**
     * Applies this function to the given argument.
     * @param t the function argument
     * @return the function result
     * @throws IOException may throw IO exception.
     */
    R apply(T t) throws IOException;
}
