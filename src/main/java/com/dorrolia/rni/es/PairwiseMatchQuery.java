package com.dorrolia.rni.es;

import com.dorrolia.names.parameters.ParameterUniverse;

import java.util.Map;

/**
 * Two values to match, with the parameters or the universe to match them with.
 */
public class PairwiseMatchQuery<T> {
    private final T data1;
    private final T data2;
    private final Map<String, String> parameterMap;
    private final ParameterUniverse parameterUniverse;

    public PairwiseMatchQuery(T data1, T data2, Map<String, String> parameterMap, ParameterUniverse parameterUniverse) {
        this.data1 = data1;
        this.data2 = data2;
        this.parameterMap = parameterMap;
        this.parameterUniverse = parameterUniverse;
    }

    public T getData1() {
        return data1;
    }

    public T getData2() {
        return data2;
    }

    /**
     * Parameters for this match only; null when the request has none.
     */
    public Map<String, String> getParameterMap() {
        return parameterMap;
    }

    /**
     * The named universe of the request; null when it names none.
     */
    public ParameterUniverse getParameterUniverse() {
        return parameterUniverse;
    }
}
