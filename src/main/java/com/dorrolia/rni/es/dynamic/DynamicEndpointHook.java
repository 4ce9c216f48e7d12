package com.dorrolia.rni.es.dynamic;

/**
 * An interface for dynamic indexes which provide a stamp for if data is out of date.
 */
public interface DynamicEndpointHook {

    /**
     * Marks whether the data is out of date.
     * @param out boolean representing if the status should be updated to out of date.
     */
    void setOutOfDate(boolean out);
}
