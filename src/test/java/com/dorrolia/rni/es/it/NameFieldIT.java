/*
 * Starts a node, creates an index with one rni_name field, and indexes the six DOCS forms (plain
 * string, pipe-separated, object, array, null and empty) under ids 1 to 6. The tests then check
 * match queries, name_score ranking with its window and restriction options, and the 400 messages
 * for bad input, all through REST.
 */
package com.dorrolia.rni.es.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rni_name field through a node: names indexed in each form, found by match queries and
 * scored by name_score.
 */
public class NameFieldIT {
    /**
     * Document ids are positions plus one; the last two have no usable name but are still indexed
     * as documents.
     */
    private static final String[] DOCS = {
        "\"John Smith\"", "\"Smythe|Jane\"", "{\"data\": \"Иван Петров\", \"language\": \"rus\", \"entityType\": \"PERSON\"}",
        "[\"Peter Brown\", \"Pete Browne\"]", "null", "\"\""};

    private static TestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new TestNode();
        assertEquals(200, node.request("PUT", "/people", "{\"mappings\": {\"properties\": {\"name\": {\"type\": \"rni_name\"}}}}").status());
        for (int i = 0; i < DOCS.length; i++) {
            // Each PUT must answer 201, which shows the document was created and not updated.
            assertEquals(201, node.request("PUT", "/people/_doc/" + (i + 1), "{\"name\": " + DOCS[i] + "}").status());
        }
        // Refreshes so the documents are searchable; the status of this request is not checked.
        node.request("POST", "/people/_refresh", null);
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    private static JsonNode search(String query) throws Exception {
        TestNode.Response response = node.request("POST", "/people/_search", "{\"query\": " + query + "}");
        assertEquals(response.body(), 200, response.status());
        return response.json().get("hits").get("hits");
    }

    private static List<String> ids(JsonNode hits) {
        List<String> ids = new ArrayList<>();
        hits.forEach(hit -> ids.add(hit.get("_id").asText()));
        return ids;
    }

    private static String match(String name) {
        // The name is placed inside a JSON string, so callers must escape any quotes in it.
        return "{\"match\": {\"name\": \"" + name + "\"}}";
    }

    private static String nameScore(String query, String options) {
        // The options text is appended after query_name, so it has to start with a comma.
        return "{\"function_score\": {\"query\": " + query + ", \"functions\": [{\"name_score\": {\"field\": \"name\", "
                + "\"query_name\": \"Jon Smith\"" + options + "}}]}}";
    }

    @Test
    public void eachFormIsIndexedByItsKeysAndANameWithoutDataIsRejected() throws Exception {
        // The pipe-separated "Smythe|Jane" is found by its part "jane".
        assertEquals(List.of("2"), ids(search(match("jane"))));
        assertEquals(List.of("3"), ids(search(match("Петров"))));
        // The uppercase "BROWNE" finds the array document through its second name.
        assertEquals(List.of("4"), ids(search(match("BROWNE"))));
        // match_all returns all six documents, including those with a null or empty name.
        assertEquals(6, search("{\"match_all\": {}}").size());

        // An object without a data field is refused with 400, and the body carries the parser's
        // message.
        TestNode.Response noData = node.request("PUT", "/people/_doc/7", "{\"name\": {\"language\": \"eng\"}}");
        assertEquals(400, noData.status());
        assertTrue(noData.body(), noData.body().contains("Name failed to contain a data field."));
    }

    @Test
    public void matchFindsOnlyDocumentsSharingAKeyWithTheQueryName() throws Exception {
        assertEquals(List.of("1"), ids(search(match("Jon Smith"))));
        // The query text is itself escaped JSON, an object with fielded data "Smith|Jon" and a
        // language, and it finds only document 1.
        assertEquals(List.of("1"), ids(search(match("{\\\"data\\\": \\\"Smith|Jon\\\", \\\"language\\\": \\\"eng\\\"}"))));
        // "123" shares no key with any indexed name, so there are no hits.
        assertEquals(List.of(), ids(search(match("123"))));
    }

    @Test
    public void nameScoreRanksByBestNameMatchAndZeroesDocumentsBelowTheRestriction() throws Exception {
        JsonNode hits = search(nameScore("{\"match_all\": {}}", ""));
        assertEquals(List.of("1", "2"), ids(hits).subList(0, 2));
        // Hit 1 is document 2, which is expected to score above every document ranked after it.
        assertTrue(hits.get(1).get("_score").asDouble() > hits.get(2).get("_score").asDouble());

        String options = ", \"window_size_allowance\": 0.5, \"score_to_rescore_restriction\": ";
        assertTrue(search(nameScore(match("Jon Smith"), options + "1")).get(0).get("_score").asDouble() > 0);
        // With a restriction of 100 the top hit's score becomes 0, while a restriction of 1 keeps
        // it above 0.
        assertEquals(0, search(nameScore(match("Jon Smith"), options + "100")).get(0).get("_score").asDouble(), 0);
    }

    @Test
    public void mistakesAnswer400WithTheParserMessage() throws Exception {
        // Each case pairs the settings inside name_score with text that the 400 response body must
        // contain.
        String[][] cases = {
            {"\"field\": \"name\"", "function requires setting both [field] and [query_name]"},
            {"\"query_name\": \"Jon Smith\"", "function requires setting both [field] and [query_name]"},
            {"\"field\": \"name\", \"query_name\": \"Jon\", \"size\": 1", "query does not support field [size]"},
            {"\"field\": \"name\", \"query_name\": \"Jon\", \"window_size_allowance\": 0", "Window size allowance must be in range (0, 1]"},
            {"\"field\": \"name\", \"query_name\": \"Jon\", \"window_size_allowance\": 1.5", "Window size allowance must be in range (0, 1]"},
            {"\"field\": \"name\", \"query_name\": \"Jon\", \"score_to_rescore_restriction\": -1", "Score to rescore restriction cannot be negative"},
            {"\"field\": \"_id\", \"query_name\": \"Jon\"", "Field [_id] must be of type [rni_name]"}};
        for (String[] c : cases) {
            TestNode.Response response = node.request("POST", "/people/_search",
                    "{\"query\": {\"function_score\": {\"functions\": [{\"name_score\": {" + c[0] + "}}]}}}");
            assertEquals(c[0], 400, response.status());
            assertTrue(response.body(), response.body().contains(c[1]));
        }
    }
}
