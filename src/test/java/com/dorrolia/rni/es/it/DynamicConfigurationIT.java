/*
 * Starts a node with an overlay directory whose parameters.properties turns the dynamic
 * configuration endpoints on, then creates and refreshes the overrides, stopwords and parameter
 * universe indices before any test runs. Each test compares _pair_match scores or searches before
 * and after adding, refreshing and deleting entries. The tests share one node and its indices, and
 * not every entry a test adds is deleted, so later tests see those entries.
 */
package com.dorrolia.rni.es.it;

import static org.junit.Assert.assertEquals;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DynamicConfigurationIT {
    /**
     * The _pair_match body is left without its closing brace so that callers can append fields
     * before score closes it.
     */
    private static final String JON = "{\"data1\": \"Jon Smith\", \"data2\": \"John Smith\"";
    private static TestNode node;

    @BeforeClass
    public static void startNodeAndCreateIndices() throws Exception {
        // The overlay folder is a fresh temporary directory under target, so a run does not reuse
        // the parameters of an earlier run.
        Path overlay = Files.createTempDirectory(Files.createDirectories(Path.of("target")), "overlay");
        Files.writeString(overlay.resolve("parameters.properties"), "enableDynamicConfigurationEndpoints=true\n");
        node = new TestNode("-Dbt.rni.overlay.root=" + overlay.toAbsolutePath());
        // For each endpoint, create comes before refresh; the test that follows expects create to
        // load static data, which then has to be refreshed before use.
        for (String endpoint : new String[] {"_overrides", "_stopwords", "_parameter_universe"}) {
            assertEquals(true, call("POST", endpoint + "/_create", null, 200).get("acknowledged").asBoolean());
            call("POST", endpoint + "/_refresh", null, 200);
        }
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    private static JsonNode call(String method, String path, String body, int status) throws Exception {
        TestNode.Response response = node.request(method, "/rni_plugin/" + path, body);
        // The failure message names the method, the path and the response body.
        assertEquals(method + " " + path + ": " + response.body(), status, response.status());
        return response.json();
    }

    private static long hits(String path) throws Exception {
        return call("GET", path, null, 200).at("/hits/total/value").asLong();
    }

    private static double score(String body) throws Exception {
        // The closing brace is appended here, and type=rni_name asks for the pair to be matched as
        // names.
        return call("POST", "_pair_match?type=rni_name", body + "}", 200).get("score").asDouble();
    }

    @Test
    public void createLoadsStaticData() throws Exception {
        // The create step loaded these pairs; the query asks for the stored order, with lowercase
        // tokens.
        assertEquals(1, hits("_overrides/eng_eng?token1=bill&token2=william"));
        assertEquals(1, hits("_overrides/eng_eng?token1=bob&token2=robert"));
        // The two English prefixes loaded by create.
        assertEquals(2, hits("_stopwords/prefixes_eng"));
    }

    @Test
    public void tokenOverridesChangePairMatch() throws Exception {
        String peggy = "{\"data1\": \"Peggy Smith\", \"data2\": \"Margaret Smith\"";
        assertEquals(0.5, score(peggy), 1e-9);
        // A bulk array adds three overrides: Peggy and Margaret with score 0.9, John and Juan
        // across eng and spa as a forced cognate, and bill and william with score 0.2 under
        // selector x1.
        call("POST", "_overrides", "[{\"lang1\": \"eng\", \"lang2\": \"eng\", \"token1\": \"Peggy\", "
                + "\"token2\": \"Margaret\", \"score\": 0.9}, {\"lang1\": \"eng\", \"lang2\": \"spa\", "
                + "\"token1\": \"John\", \"token2\": \"Juan\", \"type\": \"cognate\", \"force\": true}, {\"lang1\": \"eng\", "
                + "\"lang2\": \"eng\", \"token1\": \"bill\", \"token2\": \"william\", \"score\": 0.2, \"selector\": \"x1\"}]", 200);
        // A single override can also be given entirely as query parameters, with the profile name
        // as its key.
        call("POST", "_overrides?profileName=eng_eng&token1=jim&token2=james&score=0.8&force=true", null, 200);
        // The scores below are checked only after the overrides index has been refreshed.
        call("POST", "_overrides/_refresh", null, 200);
        // With the 0.9 override for Peggy and Margaret, the pair's score rises from 0.5 to 0.95.
        assertEquals(0.95, score(peggy), 1e-9);
        assertEquals(0.9, score("{\"data1\": \"Jim Smith\", \"data2\": \"James Smith\""), 1e-9);
        // Key eng_eng holds bill/william and bob/robert from create plus margaret/peggy and
        // james/jim; adding eng_spa and eng_eng-x1 gives the total of 6 checked next.
        assertEquals(4, hits("_overrides/eng_eng"));
        // Stored tokens are lowercased and sorted, so the lookup names margaret first.
        assertEquals(0.9, call("GET", "_overrides/eng_eng?token1=margaret&token2=peggy", null, 200)
                .at("/hits/hits/0/_source/score").asDouble(), 1e-9);
        // The same pair under another selector is a document of its own.
        assertEquals(6, hits("_overrides"));
        // The delete accepts the tokens in their original case and order, and refresh=true makes
        // the score drop back to 0.5 at once.
        assertEquals(1, call("DELETE", "_overrides/eng_eng/Peggy,Margaret?refresh=true", null, 200).get("deleted").asLong());
        assertEquals(0.5, score(peggy), 1e-9);
    }

    @Test
    public void stopwordsChangePairMatch() throws Exception {
        String mr = "{\"data1\": \"Mr John Smith\", \"data2\": \"John Smith\"";
        String jr = "{\"data1\": \"John Smith Jr\", \"data2\": \"John Smith\"";
        // The baseline before any stopword is added is 0.8.
        assertEquals(0.8, score(mr), 1e-9);
        // refresh=true on the POST takes the place of a separate _refresh call.
        call("POST", "_stopwords?refresh=true", "[{\"language\": \"eng\", \"stopword\": \"Mr.\", \"stopwordType\": "
                + "\"prefixes\"}, {\"language\": \"eng\", \"stopword\": \"jr\\\\.?\", \"stopwordType\": \"regexes\"}, {\"language\": \"eng\", "
                + "\"stopword\": \"prof\", \"stopwordType\": \"regexes\"}]", 200);
        assertEquals(1.0, score(mr), 1e-9);
        // Removing the prefix "Mr" and the regex "jr\.?" leaves both pairs identical, so each
        // scores 1.0.
        assertEquals(1.0, score(jr), 1e-9);
        // A regex with a prefix's text leaves the prefix in place.
        assertEquals(3, hits("_stopwords/prefixes_eng"));
        // The delete path names the key and the stopword, and here the stopword keeps its capital.
        assertEquals(1, call("DELETE", "_stopwords/prefixes_eng/Mr?refresh=true", null, 200).get("deleted").asLong());
        assertEquals(0.8, score(mr), 1e-9);
    }

    @Test
    public void parameterUniversesChangeMatching() throws Exception {
        // The score without any universe, compared again after the universes are added.
        double plain = score(JON);
        assertEquals(200, node.request("PUT", "/people", "{\"settings\": {\"number_of_shards\": 8}, "
                + "\"mappings\": {\"properties\": {\"name\": {\"type\": \"rni_name\"}}}}").status());
        // Sixteen identical documents spread over the eight shards, so several shards score at the
        // same time.
        assertEquals(200, node.request("POST", "/people/_bulk?refresh=true",
                "{\"index\": {}}\n{\"name\": \"John Smith\"}\n".repeat(16)).status());
        // Universe u1 gets a default profile with two parameters and an eng_spa profile with one,
        // and u2 gets a default profile with one.
        call("POST", "_parameter_universe?refresh=true", "{\"parameterProfileContent\": ["
                + "{\"profileNameWithUniverse\": \"u1/default\", \"parameters\": {\"tokenMatchThreshold\": 0.99, \"dateFinalBias\": 0.1}},"
                + "{\"profileNameWithUniverse\": \"u1/eng_spa\", \"parameters\": {\"tokenMatchThreshold\": 0.5}},"
                + "{\"profileNameWithUniverse\": \"u2/default\", \"parameters\": {\"tokenMatchThreshold\": 0.5}}]}", 200);
        // The first name_score reads the universes on the search threads of eight shards at once;
        // none may hold up the others until the read times out.
        String search = "{\"query\": {\"function_score\": {\"query\": {\"match_all\": {}}, \"boost_mode\": \"replace\", "
                + "\"functions\": [{\"name_score\": {\"field\": \"name\", \"query_name\": \"Jon Smith\", \"universe\": \"u1\"}}]}}}";
        assertEquals(200, node.request("POST", "/people/_search", search).status());
        // With boost_mode replace, max_score is the name_score alone, and u1's tokenMatchThreshold
        // of 0.99 brings Jon Smith against John Smith down to 0.5, as the _pair_match in u1 also
        // gives.
        assertEquals(0.5, node.request("POST", "/people/_search", search).json().at("/hits/max_score").asDouble(), 1e-6);
        assertEquals(0.5, score(JON + ", \"universe\": \"u1\""), 1e-9);
        assertEquals(plain, score(JON), 1e-9);
        // One document per parameter: 2 in u1/default, 1 in u1/eng_spa and 1 in u2/default, which
        // gives 4 in all, 3 for u1 and 2 for u1/default.
        assertEquals(4, hits("_parameter_universe"));
        assertEquals(3, hits("_parameter_universe/u1"));
        assertEquals(2, hits("_parameter_universe/u1/default"));
        assertEquals(1, hits("_parameter_universe/u1/default/tokenMatchThreshold"));
        // Each delete removes exactly one document: tokenMatchThreshold first, then eng_spa's
        // parameter, then u1's remaining dateFinalBias, and the empty path then removes u2's
        // parameter.
        for (String path : new String[] {"u1/default/tokenMatchThreshold", "u1/eng_spa", "u1", ""}) {
            assertEquals(path, 1, call("DELETE", "_parameter_universe/" + path + "?refresh=true", null, 200).get("deleted").asLong());
        }
        assertEquals(0, hits("_parameter_universe"));
    }

    @Test
    public void mistakesAreRejected() throws Exception {
        String override = "{\"lang1\": \"eng\", \"lang2\": \"eng\", \"token1\": \"a\", \"token2\": \"b\"";
        // Each case is an endpoint, a body and the expected status: a null body gives 400, and a
        // body that breaks a rule gives 422.
        for (String[] mistake : new String[][] {{"_overrides", null, "400"}, {"_stopwords", null, "400"},
            {"_parameter_universe", null, "400"},
            {"_overrides", override.replace("\"eng\",", "\"zz\",") + "}", "422"},
            {"_overrides", override + ", \"score\": 1.5}", "422"},
            {"_overrides", override + ", \"score\": 0.5, \"type\": \"nickname\"}", "422"},
            {"_overrides", override + ", \"force\": true}", "422"},
            {"_overrides", override.replace("\"b\"", "\" . \"") + "}", "422"},
            {"_parameter_universe", "{\"parameterProfileContent\": [{\"profileNameWithUniverse\": \"u1/default\", "
                + "\"parameters\": {\"noSuchParameter\": 1}}]}", "422"}}) {
            TestNode.Response response = node.request("POST", "/rni_plugin/" + mistake[0], mistake[1]);
            assertEquals(response.body(), Integer.parseInt(mistake[2]), response.status());
        }
    }
}
