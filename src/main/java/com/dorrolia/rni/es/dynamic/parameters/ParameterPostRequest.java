/*
 * Models the JSON body of a parameter post as a list of profile entries, each pairing a
 * "universe/profile" name with a map of parameter names to values. fromRequestBody deserializes
 * the raw request bytes with Jackson. toParameterDocs flattens the result into one ParameterDoc
 * per parameter, keeping the combined profile string that buildQueryToSearchUniverseAndProfile
 * later matches.
 */
package com.dorrolia.rni.es.dynamic.parameters;

import com.dorrolia.rni.es.InvalidRequestException;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.elasticsearch.ElasticsearchParseException;
import org.elasticsearch.common.bytes.BytesReference;
import org.elasticsearch.rest.RestRequest;
import org.jetbrains.annotations.NotNull;

/**
 * Body of a post request setting parameters on the dynamic parameter endpoint:
 * {
 * parameterProfileContent: [ {profileNameWithUniverse: "universe/profile", parameters: {"param1" : <value>, ..."paramN" :
 * <value>}}]
 * }
 *
 */
public record ParameterPostRequest(@NotNull List<ParameterPostRequest.ParameterProfileContent> parameterProfileContent) {
    /**
     * One shared mapper serves every parse; Jackson mappers can be used from several threads once
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Parses the given {@link RestRequest} and converts to a {@link ParameterPostRequest}.
     * @param request the request to parse.
     * @return the parsed post request.
     */
    public static ParameterPostRequest fromRequestBody(RestRequest request) {
        // Reading the body and mapping it share one try, so a failure in either becomes an
        // InvalidRequestException that keeps the original exception as its cause.
        try {
            return MAPPER.readValue(new ByteArrayInputStream(BytesReference.toBytes(request.requiredContent())),
                ParameterPostRequest.class
            );
        } catch (IOException | ElasticsearchParseException | IllegalStateException e) {
            throw new InvalidRequestException("Failed to parse parameter request: " + e.getMessage(), e);
        }
    }

    @NotNull
    public List<ParameterDoc> toParameterDocs() {
        // Example: [{profileNameWithUniverse: "u/p", parameters: {"a": 1, "b": true}}] yields
        // ("u/p", "a", "1") and ("u/p", "b", "true"); docs follow list order, then the iteration
        // order of each map.
        List<ParameterDoc> docs = new ArrayList<>();
        for (ParameterProfileContent ppc : parameterProfileContent) {
            String nameWithUniverse = ppc.profileNameWithUniverse();
            for (Map.Entry<String, Object> param : ppc.parameters().entrySet()) {
                ParameterDoc doc = new ParameterDoc();
                doc.setParameterProfile(nameWithUniverse);
                doc.setParameterName(param.getKey());
                // Values of any JSON type are stored as their toString text, so the number 1 and
                // the string "1" produce equal docs.
                doc.setParameterValue(param.getValue().toString());
                docs.add(doc);
            }
        }
        return docs;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ParameterPostRequest that) {
            return Objects.equals(this.parameterProfileContent, that.parameterProfileContent());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.parameterProfileContent);
    }

    @NotNull
    public List<ParameterProfileContent> parameterProfileContent() {
        return parameterProfileContent;
    }

    /**
     * Package-private nested record; its explicit equals, hashCode and accessors give the same
     * results as the record defaults and add only the NotNull annotations.
     */
    record ParameterProfileContent(@NotNull String profileNameWithUniverse, @NotNull Map<String, Object> parameters) {
        @Override
        public boolean equals(Object o) {
            if (o instanceof ParameterProfileContent that) {
                return Objects.equals(this.profileNameWithUniverse, that.profileNameWithUniverse())
                    && Objects.equals(this.parameters, that.parameters());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.profileNameWithUniverse, this.parameters);
        }

        @NotNull
        public String profileNameWithUniverse() {
            return profileNameWithUniverse;
        }

        @NotNull
        public Map<String, Object> parameters() {
            return parameters;
        }
    }
}
