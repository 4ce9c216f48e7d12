/*
 * Starts one node for the whole class and posts names to the name frequency endpoint, checking the
 * JSON it answers. The answer echoes the name, fills in script and language, gives one entry per
 * lowercased token with its frequency, adds an explanation only when explainInfo is asked for, and
 * carries error fields for bad input. Every test goes through frequency, which appends a query
 * string to the endpoint path. The node is shared, and no test changes its state.
 */
package com.dorrolia.rni.es.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The name frequency endpoint, over the token-frequency table in bt_root.
 */
public class NameFrequencyIT {
    /**
     * Shared by every test in the class: startNode sets it once before the tests and stopNode
     * closes it after them, so the node process starts once per class.
     */
    private static TestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new TestNode();
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    /**
     * The query is appended as it stands, so it must be empty or begin with "?".
     */
    private static TestNode.Response frequency(String query, String body) throws Exception {
        return node.request("POST", "/rni_plugin/_name_frequency" + query, body);
    }

    @Test
    public void tokensAnswerTheirTableFrequenciesAndTheLanguageIsFilled() throws Exception {
        TestNode.Response response = frequency("", "{\"name\": \"John Smythe\"}");
        // The body is the failure message, so a non-200 answer shows the node's error text.
        assertEquals(response.body(), 200, response.status());
        JsonNode result = response.json();
        assertEquals("John Smythe", result.get("name").asText());
        assertEquals("Latn", result.get("script").asText());
        assertEquals("eng", result.get("language").asText());
        JsonNode tokens = result.get("tokenFrequencies");
        assertEquals(2, tokens.size());
        assertEquals("john", tokens.get(0).get("token").asText());
        assertEquals("smythe", tokens.get(1).get("token").asText());
        // john and smythe count 32700 and 12 in frequency/eng.txt.
        assertEquals(32700.0 / 12, tokens.get(0).get("frequency").asDouble() / tokens.get(1).get("frequency").asDouble(), 1e-6);
        // Without explainInfo there is no explanation, and a token found in the table carries no
        // error field.
        assertFalse(tokens.get(0).has("error") || tokens.get(0).has("frequencyScoreExplanation"));
        // Sending the script and language that were detected gives an identical response, so
        // detection leads to the same answer as an explicit request.
        assertEquals(result, frequency("", "{\"name\": \"John Smythe\", \"script\": \"Latn\", \"language\": \"eng\"}").json());
    }

    @Test
    public void explainInfoAddsTheParametersUsed() throws Exception {
        // explainInfo is a query parameter, not a body field.
        JsonNode token = frequency("?explainInfo=true", "{\"name\": \"Smith\"}").json().get("tokenFrequencies").get(0);
        JsonNode parameters = token.get("frequencyScoreExplanation").get("parameters");
        assertEquals("frequencyScale", parameters.get(0).get("parameter").asText());
        // The parameters come in order, with frequencyScale first; its value is compared as the
        // text "1000000".
        assertEquals("1000000", parameters.get(0).get("value").asText());
        assertEquals("minimumTokenFrequency", parameters.get(1).get("parameter").asText());
    }

    @Test
    public void tokenMissingFromTheTableHasTheMinimumFrequencyAndAnError() throws Exception {
        JsonNode token = frequency("", "{\"name\": \"Zqxwv\"}").json().get("tokenFrequencies").get(0);
        // A token absent from the table still gets a frequency, 0.5 here, and the request still
        // succeeds; only the token's error field reports the miss.
        assertEquals(0.5, token.get("frequency").asDouble(), 0);
        assertTrue(token.get("error").asText().contains("not found"));
    }

    @Test
    public void missingNameOrUnknownLanguageIsAnError() throws Exception {
        // One body has no name and the other names an unknown language; each must answer a status
        // of 400 or above with an error field in its JSON.
        for (String body : new String[] {"{\"script\": \"Latn\"}", "{\"name\": \"John\", \"language\": \"qqq\"}"}) {
            TestNode.Response response = frequency("", body);
            assertTrue(response.body(), response.status() >= 400);
            assertTrue(response.body(), response.json().has("error"));
        }
    }
}
