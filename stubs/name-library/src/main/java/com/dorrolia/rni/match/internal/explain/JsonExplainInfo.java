// Stand-in for the outside name-matching library's explanation of a match, as JSON.
package com.dorrolia.rni.match.internal.explain;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.shaded.com.fasterxml.jackson.core.JsonProcessingException;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

public class JsonExplainInfo {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Object explanation;

    /**
     * The explanation is a tree of maps, lists and values.
     */
    public JsonExplainInfo(Object explanation) {
        this.explanation = explanation;
    }

    public String serialize() {
        try {
            return MAPPER.writeValueAsString(explanation);
        } catch (JsonProcessingException e) {
            throw new RosetteRuntimeException("Cannot serialize explanation", e);
        }
    }
}
