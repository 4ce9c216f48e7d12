/*
 * Starts one node per class and checks the pair match endpoint, which scores two values, and the
 * record match endpoint, which scores two records field by field. pairMatch appends a query string
 * carrying type and responseFormat to the path. score requires status 200 and reads the score.
 * assertError requires a status of at least 400 and an error field. Most checks compare scores
 * with each other; exact values are fixed only where body parameters or date components determine
 * them.
 */
package com.dorrolia.rni.es.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pairwise and record match endpoints.
 */
public class PairwiseMatchIT {
    /**
     * data1 is a plain string, while data2 is an object holding the value under data plus a
     * language; several tests reuse this pair.
     */
    private static final String JON_JOHN = "{\"data1\": \"Jon Smith\", \"data2\": {\"data\": \"John Smith\", \"language\": \"eng\"}}";
    private static TestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new TestNode();
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    private static TestNode.Response pairMatch(String query, String body) throws Exception {
        return node.request("POST", "/rni_plugin/_pair_match" + query, body);
    }

    /**
     * Fails the test with the body as its message unless the status is 200, then reads the
     * top-level score as a double.
     */
    private static double score(String query, String body) throws Exception {
        TestNode.Response response = pairMatch(query, body);
        assertEquals(response.body(), 200, response.status());
        return response.json().get("score").asDouble();
    }

    /**
     * Any status from 400 up counts, provided the body is JSON with an error key.
     */
    private static void assertError(TestNode.Response response) throws Exception {
        assertTrue(response.body(), response.status() >= 400);
        assertTrue(response.body(), response.json().has("error"));
    }

    @Test
    public void namesWithOrWithoutTypeAnswerExplainOrLegacyFields() throws Exception {
        JsonNode explain = pairMatch("", JON_JOHN).json();
        // A request with no type and no responseFormat answers the same as type rni_name with
        // explainInfo, so those are the defaults.
        assertEquals(explain, pairMatch("?type=rni_name&responseFormat=explainInfo", JON_JOHN).json());
        // The second matched token pair has the lowercased "john" on its right side.
        assertEquals("john", explain.get("matchedTokens").get(1).get("right").asText());

        JsonNode legacy = pairMatch("?type=rni_name&responseFormat=legacyExplainInfo", JON_JOHN).json();
        // Both formats carry the same score node; only the fields around it differ.
        assertEquals(explain.get("score"), legacy.get("score"));
        assertEquals("NAME", legacy.get("type").asText());
        for (String field : new String[] {"spanMatches", "annotations", "leftTokens", "rightTokens", "finalTuples",
            "otherTuples", "debugInfo"}) {
            assertTrue(field, legacy.has(field));
        }
        // finalTuples has two entries for these two-token names.
        assertEquals(2, legacy.get("finalTuples").size());
        double smythe = score("", "{\"data1\": \"Jon Smith\", \"data2\": \"Jon Smythe\"}");
        // The names are ranked: John Smith above Jon Smythe, which in turn ranks above Mary Brown.
        assertTrue(explain.get("score").asDouble() > smythe);
        assertTrue(smythe > score("", "{\"data1\": \"Jon Smith\", \"data2\": \"Mary Brown\"}"));
    }

    @Test
    public void parametersChangeTheScoreAndUnknownOnesOrUniversesAreErrors() throws Exception {
        // The closing brace is left off so each use can append more fields before closing the
        // object.
        String smythe = "{\"data1\": \"Jon Smith\", \"data2\": \"Jon Smythe\"";
        double strict = score("", smythe + ", \"parameters\": {\"tokenMatchThreshold\": 0.9}}");
        // A tokenMatchThreshold of 0.9 in the body brings the score down to exactly 0.5, and
        // leaving it out scores higher.
        assertEquals(0.5, strict, 1e-9);
        assertTrue(score("", smythe + "}") > strict);
        // Two identical dates with a dateFinalBias of -0.3 must score 0.7.
        assertEquals(0.7, score("?type=rni_date",
                "{\"data1\": \"1990-05-12\", \"data2\": \"1990-05-12\", \"parameters\": {\"dateFinalBias\": -0.3}}"), 1e-9);
        // An unknown parameter name and an unknown universe are both rejected rather than ignored.
        assertError(pairMatch("", smythe + ", \"parameters\": {\"noSuchParameter\": 1}}"));
        assertError(pairMatch("", smythe + ", \"universe\": \"noSuchUniverse\"}"));
    }

    @Test
    public void datesAnswerBothFormats() throws Exception {
        // With the explicit dd/MM/yyyy format, data1 reads as 12 May 1990, while data2 is 5
        // December 1990, so day and month are swapped.
        String swapped = "{\"data1\": {\"data\": \"12/05/1990\", \"format\": \"dd/MM/yyyy\"}, \"data2\": \"1990-12-05\"}";
        JsonNode explain = pairMatch("?type=rni_date", swapped).json();
        // The overall score is 0.8 even though the month component is 0.0.
        assertEquals(0.8, explain.get("score").asDouble(), 1e-9);
        assertEquals(0.0, explain.get("components").get("month").asDouble(), 0);
        JsonNode legacy = pairMatch("?type=rni_date&responseFormat=legacyExplainInfo", swapped).json();
        assertEquals("DATE", legacy.get("type").asText());
        // The legacy form shows a preSwapPenaltyScore of 0.5 and a swapPenaltyFactor of 0.8.
        assertEquals(0.5, legacy.get("preSwapPenaltyScore").asDouble(), 1e-9);
        assertEquals(0.8, legacy.get("swapPenaltyFactor").asDouble(), 1e-9);

        // data2 is the following day and carries a time and zone.
        String nextDay = "{\"data1\": \"1990-05-12\", \"data2\": \"1990-05-13T10:00:00Z\"}";
        // The type date is accepted as well as rni_date, and the score 0.75 equals
        // preFinalBiasScore in the legacy form.
        assertEquals(0.75, score("?type=date", nextDay), 1e-9);
        assertEquals(0.75, pairMatch("?type=date&responseFormat=legacyExplainInfo", nextDay).json()
                .get("preFinalBiasScore").asDouble(), 1e-9);
    }

    @Test
    public void plainTypesScoreOneForEqualValuesAndLessForFartherOnes() throws Exception {
        // Each row holds a type, a value, a nearer value and a farther value, written as raw JSON
        // so that numbers and objects go in unquoted.
        String[][] typeSameNearFar = {
            {"keyword", "\"Smith\"", "\"Smyth\"", "\"Brown\""},
            {"text", "\"Smith\"", "\"Smyth\"", "\"Brown\""},
            {"string", "\"Smith\"", "\"Smyth\"", "\"Brown\""},
            {"integer", "5", "6", "10"},
            {"long", "5", "6", "10"},
            {"short", "5", "6", "10"},
            {"double", "5.5", "6", "10"},
            {"float", "5.5", "6", "10"},
            {"boolean", "true", "true", "false"},
            {"geo_point", "{\"lat\": 40, \"lon\": -70}", "\"40.1,-70\"", "[-70, 42]"}};
        for (String[] values : typeSameNearFar) {
            String query = "?type=" + values[0];
            JsonNode same = pairMatch(query, "{\"data1\": " + values[1] + ", \"data2\": " + values[1] + "}").json();
            // For equal values the response holds only the score field, and it must be exactly
            // 1.0.
            assertEquals(1, same.size());
            assertEquals(values[0], 1.0, same.get("score").asDouble(), 0);
            double near = score(query, "{\"data1\": " + values[1] + ", \"data2\": " + values[2] + "}");
            double far = score(query, "{\"data1\": " + values[1] + ", \"data2\": " + values[3] + "}");
            // Only the order is checked: far must be strictly below near; for boolean the near
            // value equals the first.
            assertTrue(values[0], far < near);
        }
    }

    @Test
    public void recordMatchIsTheWeightedMeanOfFieldScores() throws Exception {
        String name2 = "{\"data\": \"John Smith\", \"language\": \"eng\"}";
        // Each field is first scored alone, through pair match with the type that record match
        // uses for it.
        double name = score("?type=rni_name", "{\"data1\": \"Jon Smith\", \"data2\": " + name2 + "}");
        double date = score("?type=rni_date", "{\"data1\": \"1990-05-12\", \"data2\": \"1990-05-13\"}");
        double id = score("?type=keyword", "{\"data1\": \"A-17\", \"data2\": \"A-71\"}");
        JsonNode result = node.request("POST", "/rni_plugin/_record_match", "{\"fields\": {"
                + "\"name\": {\"type\": \"rni_name\", \"weight\": 2}, \"dob\": {\"type\": \"rni_date\", \"weight\": 1},"
                + " \"id\": {\"type\": \"keyword\", \"weight\": 3}},"
                + " \"record1\": {\"name\": \"Jon Smith\", \"dob\": \"1990-05-12\", \"id\": \"A-17\"},"
                + " \"record2\": {\"name\": " + name2 + ", \"dob\": \"1990-05-13\", \"id\": \"A-71\"}}").json();
        // The record match answer holds only a score.
        assertEquals(1, result.size());
        // The weights 2, 1 and 3 add up to 6, so the expected score is (2 * name + date + 3 * id)
        // / 6.
        assertEquals((2 * name + date + 3 * id) / 6, result.get("score").asDouble(), 1e-9);
    }

    @Test
    public void mistakesAreErrors() throws Exception {
        // Three mistakes must each be rejected: an unknown type, a missing data2, and a record
        // field with no type.
        assertError(pairMatch("?type=no_such_type", JON_JOHN));
        assertError(pairMatch("", "{\"data1\": \"Jon Smith\"}"));
        assertError(node.request("POST", "/rni_plugin/_record_match", "{\"fields\": {\"id\": {\"weight\": 1}},"
                + " \"record1\": {\"id\": \"A\"}, \"record2\": {\"id\": \"A\"}}"));
    }
}
