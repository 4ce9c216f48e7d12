/*
 * Serves POST requests on /rni_plugin/_pair_match, scoring two values of one type against each
 * other and answering with JSON. prepareRequest picks the type from the type query parameter,
 * parses the body for that type and branches: names and dates are scored through the MatchScorer
 * returned by MatchScorerService, while strings, numbers, booleans and geo points are scored by
 * RescoreType and answered with a bare score. Name and date scoring run before the consumer is
 * returned; the consumer only serializes, either in the legacy field-by-field layout or by copying
 * the serialized explain info. The serialization helpers return false on IOException so the
 * consumer can answer 500.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.parameters.ParameterUniverse;
import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterProfile;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.es.PairwiseMatchQuery;
import com.dorrolia.rni.es.PairwiseMatchType;
import com.dorrolia.rni.es.PairwiseMatchXContent;
import com.dorrolia.rni.es.RescoreType;
import com.dorrolia.rni.match.MatchResult;
import com.dorrolia.rni.match.MatchScorer;
import com.dorrolia.rni.match.Name;
import com.dorrolia.rni.match.NameMatchingException;
import com.dorrolia.rni.match.Span;
import com.dorrolia.rni.match.SpanMatch;
import com.dorrolia.rni.match.date.DateSpec;
import com.dorrolia.rni.match.internal.DateMatchResult;
import com.dorrolia.rni.match.internal.MatchResultAnnotation;
import com.dorrolia.rni.match.internal.MatchResultToken;
import com.dorrolia.rni.match.internal.MatchResultTuple;
import com.dorrolia.rni.match.internal.explain.JsonExplainInfo;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.client.internal.node.NodeClient;
import org.elasticsearch.common.geo.GeoPoint;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.injection.guice.Inject;
import org.elasticsearch.rest.BaseRestHandler;
import org.elasticsearch.rest.RestRequest;
import org.elasticsearch.rest.RestResponse;
import org.elasticsearch.rest.RestStatus;
import org.elasticsearch.xcontent.DeprecationHandler;
import org.elasticsearch.xcontent.NamedXContentRegistry;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;
import org.elasticsearch.xcontent.json.JsonXContent;

/**
 * A REST handler for pairwise match queries.
 */
public class RestPairwiseMatchAction extends BaseRestHandler {
    /**
     * Jackson mapper used here only to turn date match components into a JSON string for
     * debugInfo.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Logger LOG = Loggers.getLogger(RestPairwiseMatchAction.class, "RestPairwiseMatchAction");
    /**
     * Query parameter selecting the response layout; its value is mapped by ResponseFormat.from.
     */
    private static final String RESPONSE_FORMAT_PARAM_NAME = "responseFormat";
    private static final String MATCH_TYPE_PARAM_NAME = "type";

    private static final List<Route> ROUTES = new ArrayList<>();

    static {
        ROUTES.add(new Route(RestRequest.Method.POST, "/rni_plugin/_pair_match"));
    }

    /**
     * No-argument constructor for injection; the handler holds only static state.
     */
    @Inject
    public RestPairwiseMatchAction() {

    }

    @Override
    public List<Route> routes() {
        return ROUTES;
    }

    @Override
    public String getName() {
        return "rni_pairwise_match_action";
    }

    @Override
    protected BaseRestHandler.RestChannelConsumer prepareRequest(RestRequest restRequest, NodeClient nodeClient) throws IOException {
        String matchTypeParam = restRequest.param(MATCH_TYPE_PARAM_NAME); //old signature has no type parameter
        /*
         * request arguments:
         * match type, as the 'type' request parameter
         * match parameters, as a serialized json map
         * response format - can be 'legacyExplainInfo' or 'explainInfo'
         */
        boolean legacyExplainInfo = ResponseFormat.from(restRequest.param(RESPONSE_FORMAT_PARAM_NAME)) == ResponseFormat.LEGACY_EXPLAIN_INFO;


        // A missing or empty type is read as the older request form and treated as "rni_name".
        if (matchTypeParam == null || matchTypeParam.equals("")) {
            //old match signature
            matchTypeParam = "rni_name"; 
        }
        // Upper-casing with Locale.ENGLISH maps e.g. "rni_name" or "Rni_Name" to RNI_NAME whatever
        // the JVM's default locale, since locale-sensitive upper-casing can change letters such as
        // "i".
        PairwiseMatchType matchType = PairwiseMatchType.valueOf(matchTypeParam.toUpperCase(Locale.ENGLISH));

        // The body is parsed according to matchType, and the unchecked casts in each branch below
        // assume the data type of pmq matches that choice.
        PairwiseMatchQuery<?> pmq = PairwiseMatchXContent.parsePairwiseMatchQuery(restRequest.contentParser(), matchType);
        // A null parse result is answered with a 500 and an empty body.
        if (pmq == null) {
            return channel -> {
                channel.sendResponse(new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
            };
        } else if (matchType == PairwiseMatchType.RNI_NAME) { 
            @SuppressWarnings("unchecked")
            PairwiseMatchQuery<Name> nameQuery = (PairwiseMatchQuery<Name>) pmq;
            // Name scoring runs now, inside prepareRequest, so a RuntimeException from
            // getNameQueryResult surfaces from prepareRequest itself rather than from the
            // consumer.
            MatchResult matchResult = getNameQueryResult(nameQuery, legacyExplainInfo);

            return channel -> {
                XContentBuilder builder = channel.newBuilder();
                // The legacy format writes MatchResult fields one by one; any other responseFormat
                // value copies the explain info JSON. Either helper returns false on IOException,
                // which turns into a 500 with a fresh builder.
                boolean addedToXContent = (legacyExplainInfo ? 
                                               addNameMatchResultToXContent(builder, matchResult) : 
                                               addExplainInfoToXContent(builder, matchResult.getExplainInfo()));

                if (addedToXContent) {
                    channel.sendResponse(new RestResponse(RestStatus.OK, builder));
                } else {
                    channel.sendResponse(new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
                }
            };
        } else if (matchType.isDate()) {

            @SuppressWarnings("unchecked")
            PairwiseMatchQuery<DateSpec> dateQuery = (PairwiseMatchQuery<DateSpec>) pmq;
            // As with names, date scoring happens before the consumer is created, and the consumer
            // only picks the layout.
            DateMatchResult matchResult = getDateQueryResult(dateQuery, legacyExplainInfo);
            return channel -> {
                XContentBuilder builder = channel.newBuilder();
                boolean addedToXContent = (legacyExplainInfo ? 
                                               addDateMatchResultToXContent(builder, matchResult) : 
                                               addExplainInfoToXContent(builder, matchResult.getExplainInfo()));

                if (addedToXContent) {
                    channel.sendResponse(new RestResponse(RestStatus.OK, builder));
                } else {
                    channel.sendResponse(new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
                }
            };
        } else if (matchType.isString()) {
            @SuppressWarnings("unchecked")
            PairwiseMatchQuery<String> stringQuery = (PairwiseMatchQuery<String>) pmq;
            String data1 = stringQuery.getData1();
            String data2 = stringQuery.getData2();

            // String, number, boolean and geo point pairs are scored by RescoreType with no
            // parameters or explain info and answer only {"score": value}.
            double score = RescoreType.scoreStrings(data1, data2);
            return sendScoreOnlyResponse(score);
        } else if (matchType.isNumber()) {
            @SuppressWarnings("unchecked")
            PairwiseMatchQuery<Number> numberQuery = (PairwiseMatchQuery<Number>) pmq;
            Number data1 = numberQuery.getData1();
            Number data2 = numberQuery.getData2();
            double score = RescoreType.scoreNumbers(data1, data2);
            return sendScoreOnlyResponse(score);
        } else if (matchType == PairwiseMatchType.BOOLEAN) {
            @SuppressWarnings("unchecked")
            PairwiseMatchQuery<Boolean> booleanQuery = (PairwiseMatchQuery<Boolean>) pmq;
            Boolean data1 = booleanQuery.getData1();
            Boolean data2 = booleanQuery.getData2();
            double score = RescoreType.scoreBooleans(data1, data2);
            return sendScoreOnlyResponse(score);
        } else if (matchType == PairwiseMatchType.GEO_POINT) {
            @SuppressWarnings("unchecked")
            PairwiseMatchQuery<GeoPoint> gpQuery = (PairwiseMatchQuery<GeoPoint>) pmq;
            GeoPoint gp1 = gpQuery.getData1();
            GeoPoint gp2 = gpQuery.getData2();
            double score = RescoreType.scoreGeoPoints(gp1, gp2);
            return sendScoreOnlyResponse(score);
        } else  {
            // Any type not handled by the branches above gets HTTP 200 with an empty JSON object.
            return channel -> {
                XContentBuilder builder = channel.newBuilder();
                builder.startObject();
                //for now, return empty object
                builder.endObject();
                channel.sendResponse(new RestResponse(RestStatus.OK, builder));
            };

        }
    }

    /**
     * Shared reply for plain-score types: {"score": 0.87} on success, or a 500 with an empty body
     * if writing fails.
     */
    private BaseRestHandler.RestChannelConsumer sendScoreOnlyResponse(double score) {
        return channel -> {
            XContentBuilder builder = channel.newBuilder();
            if (addScoreOnlyMatchResultToXContent(builder, score)) {
                channel.sendResponse(new RestResponse(RestStatus.OK, builder));
            } else {
                channel.sendResponse(new RestResponse(RestStatus.INTERNAL_SERVER_ERROR, channel.newBuilder()));
            }
        };        
    }

    /**
     * Scores two names with the MatchScorer from MatchScorerService and returns the raw
     * MatchResult. The legacy flag and its negation are passed together, so exactly one of those
     * two boolean arguments is true. Checked NameMatchingException and ParameterException are
     * wrapped in RuntimeException.
     */
    private static MatchResult getNameQueryResult(PairwiseMatchQuery<Name> nameQuery, boolean legacyExplainInfo) {
        MatchScorer ms = MatchScorerService.findMatchScorer();
        Name data1 = nameQuery.getData1();
        Name data2 = nameQuery.getData2();

        MatchResult matchResult;
        ParameterUniverse universe = nameQuery.getParameterUniverse();
        // With neither a parameter map nor a universe, the scorer is called without a universe and
        // uses its own settings.
        if (nameQuery.getParameterMap() == null && universe == null) {
            try {
                matchResult = ms.getResult(data1, data2, legacyExplainInfo, !legacyExplainInfo);
            } catch (NameMatchingException e) {
                throw new RuntimeException("Error pairwise matching", e);
            }
        } else {
            // Tracks ownership: only a universe allocated here is freed, and one supplied by the
            // query is left alone. Example: map present and universe null gives allocate, score,
            // free; universe present gives score only.
            boolean allocatedUniverse = false;
            try {
                if (universe == null) {
                    allocatedUniverse = true;
                    // The map is converted to settings and used to allocate a universe; a
                    // ParameterException from either step reaches the outer catch.
                    universe = ParameterProfile.allocateSettingUniverse(ParameterUtils.mapToSettings(nameQuery.getParameterMap()));
                }
                try {
                    matchResult = ms.getResult(data1, data2, universe, legacyExplainInfo, !legacyExplainInfo);
                } catch (NameMatchingException e) {
                    throw new RuntimeException("Error pairwise matching", e);
                } finally {
                    // Freeing sits in finally so an allocated universe is released even when
                    // scoring throws.
                    if (allocatedUniverse) {
                        ParameterProfile.freeSettingUniverse(universe);
                    }
                }
            } catch (ParameterException pe) {
                throw new RuntimeException(pe); //TODO: better exception handling
            }
        }
        return matchResult;
    }

    /**
     * Same three parameter cases and the same universe ownership as getNameQueryResult, for dates;
     * here only ParameterException is caught and wrapped.
     */
    private static DateMatchResult getDateQueryResult(PairwiseMatchQuery<DateSpec> dateQuery, boolean legacyExplainInfo) {
        MatchScorer ms = MatchScorerService.findMatchScorer();
        DateSpec data1 = dateQuery.getData1();
        DateSpec data2 = dateQuery.getData2();

        DateMatchResult matchResult;
        ParameterUniverse universe = dateQuery.getParameterUniverse();
        if (dateQuery.getParameterMap() == null && universe == null) {
            matchResult = ms.getResult(data1, data2, legacyExplainInfo, !legacyExplainInfo);
        } else {
            boolean allocatedUniverse = false;
            try {
                if (universe == null) {
                    allocatedUniverse = true;
                    universe = ParameterProfile.allocateSettingUniverse(ParameterUtils.mapToSettings(dateQuery.getParameterMap()));
                }

                try {
                    matchResult = ms.getResult(data1, data2, universe, legacyExplainInfo, !legacyExplainInfo);
                } finally {
                    if (allocatedUniverse) {
                        ParameterProfile.freeSettingUniverse(universe);
                    }
                }
            } catch (ParameterException pe) {
                throw new RuntimeException(pe); //TODO: better exception handling
            }
        }
        return matchResult;
    }

    /**
     * Writes {"score": score}; false on IOException lets the caller send a 500.
     */
    private static boolean addScoreOnlyMatchResultToXContent(XContentBuilder builder, double score) {
        try {
            builder.startObject();
            builder.field("score", score);
            builder.endObject();
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Package-private. Serializes the explain info to a JSON string, parses it back and copies the
     * whole structure into builder, so the response embeds it as a JSON object rather than a
     * quoted string; try-with-resources closes the parser.
     */
    static boolean addExplainInfoToXContent(XContentBuilder builder, JsonExplainInfo explainInfo) {
        String serialized = explainInfo.serialize();
        //the explainInfo already contains the XContent, so we need to parse and copy it into the output.
        try (XContentParser explainInfoParser = JsonXContent.jsonXContent.createParser(NamedXContentRegistry.EMPTY,
                DeprecationHandler.IGNORE_DEPRECATIONS,
                new ByteArrayInputStream(serialized.getBytes()))) {
            builder.copyCurrentStructure(explainInfoParser);
            return true;
        } catch (IOException e) {
            LOG.warn("Error adding match result to response: ", e);
            return false;
        }
    }

    /**
     * Legacy name layout: score, type and the two average bin fields, then the arrays spanMatches,
     * annotations, leftTokens, rightTokens, finalTuples and otherTuples, then debugInfo. Any
     * IOException abandons the object and returns false, and the caller then answers with a fresh
     * builder, not this partly written one.
     */
    private static boolean addNameMatchResultToXContent(XContentBuilder builder, MatchResult matchResult) {
        try {
            builder.startObject();
            builder.field("score", matchResult.getScore());
            builder.field("type", matchResult.getType());
            builder.field("avgMatchedTokenLMBinLeft", matchResult.getAvgMatchedTokenLMBinLeft());
            builder.field("avgMatchedTokenLMBinRight", matchResult.getAvgMatchedTokenLMBinRight());

            builder.startArray("spanMatches");
            for (SpanMatch spanMatch : matchResult.getSpanMatches()) {
                builder.startObject();
                // A field call with only a name writes the key; the value written by
                // addSpanToXContent right after becomes its value.
                builder.field("leftSpan");
                addSpanToXContent(builder, spanMatch.getLeftSpan());
                builder.field("rightSpan");
                addSpanToXContent(builder, spanMatch.getRightSpan());
                builder.field("reason", spanMatch.getReason());
                builder.endObject();
            }
            builder.endArray();
            builder.startArray("annotations");
            for (MatchResultAnnotation annotation : matchResult.getAnnotations()) {
                builder.startObject();
                builder.field("type", annotation.getType());
                builder.field("parameter", annotation.getParameter());
                builder.field("oldScore", annotation.getOldScore());
                builder.field("newScore", annotation.getNewScore());
                builder.endObject();
            }
            builder.endArray();
            builder.startArray("leftTokens");
            for (MatchResultToken token : matchResult.getLeftTokens()) {
                addMatchResultTokenToXContent(builder, token);
            }
            builder.endArray();
            builder.startArray("rightTokens");
            for (MatchResultToken token : matchResult.getRightTokens()) {
                addMatchResultTokenToXContent(builder, token);
            }
            builder.endArray();
            builder.startArray("finalTuples");
            for (MatchResultTuple tuple : matchResult.getFinalTuples()) {
                addMatchResultTupleToXContent(builder, tuple);
            }
            builder.endArray();
            builder.startArray("otherTuples");
            for (MatchResultTuple tuple : matchResult.getOtherTuples()) {
                addMatchResultTupleToXContent(builder, tuple);
            }
            builder.endArray();

            builder.field("debugInfo", matchResult.getDebugInfo());
            builder.endObject();
            return true;
        } catch (IOException exception) {
            LOG.warn("Error adding match result to response: ", exception);
            return false;
        }
    }

    /**
     * Legacy date layout. The components are serialized with Jackson before anything is written,
     * and a failure there (JsonProcessingException is an IOException) is handled by the same
     * catch.
     */
    private static boolean addDateMatchResultToXContent(XContentBuilder builder, DateMatchResult matchResult) {
        try {
            String serialized = MAPPER.writeValueAsString(matchResult.getComponents()); //debug info as json
            builder.startObject();
            builder.field("score", matchResult.getScore());
            builder.field("type", matchResult.getType());
            builder.field("preSwapPenaltyScore", matchResult.getPreSwapPenaltyScore());
            builder.field("swapPenaltyFactor", matchResult.getSwapPenaltyFactor());
            builder.field("preFinalBiasScore", matchResult.getPreFinalBiasScore());
            builder.field("finalBias", matchResult.getFinalBias());
            // debugInfo holds the components as a JSON string value, not a nested object.
            builder.field("debugInfo", serialized);
            builder.endObject();
            return true;
        } catch (IOException ex) {
            LOG.warn("Error adding match result to response: ", ex);
            return false;
        }
    }

    /**
     * A null token is written as an empty string, so the array keeps one element per list entry
     * and positions still line up.
     */
    private static void addMatchResultTokenToXContent(XContentBuilder builder, MatchResultToken token) throws IOException {
        if (token == null) {
            builder.value("");
            return;
        }

        builder.startObject();
        builder.field("data", token.getData());
        builder.field("field", token.getField());
        builder.field("originalData", token.getOriginalData());
        builder.field("spanStart", token.getSpanStart());
        builder.field("spanEnd", token.getSpanEnd());
        builder.field("type", token.getType());
        builder.field("weight", token.getWeight());
        builder.endObject();
    }

    /**
     * Null tuples likewise become "" entries, keeping each tuple array as long as its list.
     */
    private static void addMatchResultTupleToXContent(XContentBuilder builder, MatchResultTuple tuple) throws IOException {
        if (tuple == null) {
            builder.value("");
            return;
        }

        builder.startObject();
        builder.field("originalScore", tuple.getOriginalScore());
        builder.field("packingScore", tuple.getPackingScore());
        builder.field("score", tuple.getScore());
        builder.field("reason", tuple.getReason());
        builder.field("leftIndex0", tuple.getLeftIndex0());
        builder.field("leftIndex1", tuple.getLeftIndex1());
        builder.field("rightIndex0", tuple.getRightIndex0());
        builder.field("rightIndex1", tuple.getRightIndex1());
        builder.endObject();

    }

    /**
     * A null span is written as "", so the key its caller has already written never lacks a value.
     */
    private static void addSpanToXContent(XContentBuilder builder, Span span) throws IOException {
        if (span == null) {
            builder.value("");
        } else {
            builder.startObject();
            builder.field("start", span.getStart());
            builder.field("end", span.getEnd());
            builder.field("length", span.getLength());
            builder.endObject();
        }
    }    

    /**
     * Represents the available response formats.
     */
    public enum ResponseFormat {
        /**
         * Each constant carries the exact, case-sensitive string accepted in the responseFormat
         * query parameter.
         */
        LEGACY_EXPLAIN_INFO("legacyExplainInfo"),
        EXPLAIN_INFO("explainInfo"); //explainInfo is the default

        /**
         * Lookup from parameter string to constant, filled once by the static block, which runs
         * after all constants exist.
         */
        private static Map<String, ResponseFormat> urlParamNameValues = new HashMap<>();
        static {
            for (ResponseFormat rf : ResponseFormat.values()) {
                urlParamNameValues.put(rf.getUrlParamName(), rf);
            }
        }

        ResponseFormat(String urlParamName) {
            this.urlParamName = urlParamName;
        }

        private final String urlParamName;
        public String getUrlParamName() {
            return urlParamName;
        }

        /**
         * Any value not in the map falls back to EXPLAIN_INFO, including null when the parameter
         * is absent and other casings such as "LegacyExplainInfo"; only the exact string
         * "legacyExplainInfo" selects the legacy layout.
         */
        public static ResponseFormat from(String urlParamName) {
            return urlParamNameValues.getOrDefault(urlParamName, EXPLAIN_INFO);
        }
    }
}
