package com.dorrolia.rni.es.util;

/**
 * Two values of any types.
 */
public record Pair<L, R>(L left, R right) {
}
