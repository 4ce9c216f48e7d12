/*
 * Once per class, creates a people index with rni_name, rni_date and keyword mappings,
 * bulk-indexes four people, then runs searches whose hits are compared by id order and score.
 * search posts a query with an optional rescore section and returns an id-to-score map in response
 * order. rniQuery wraps one function in an rni_query rescore with a window size. NAME and DATE are
 * JSON fragments for those functions, and NAME takes extra options through String.format. The
 * expected orders and scores rest on the fixed data from startNode.
 */
package com.dorrolia.rni.es.it;

import static org.junit.Assert.assertEquals;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rni_query rescorer, the rni_function_score query and the doc_score function on an index
 * with an rni_name, an rni_date and a keyword field, and the removal of zero-score hits.
 */
public class RescoreIT {
    private static final String MATCH_ALL = "{\"match_all\": {}}";
    /**
     * US people score 3, the others 1.
     */
    private static final String US_FIRST = "{\"bool\": {\"should\": [{\"constant_score\": {\"filter\": {\"term\": "
            + "{\"country\": \"US\"}}, \"boost\": 2}}, {\"constant_score\": {\"filter\": " + MATCH_ALL + "}}]}}";
    /**
     * The %s sits before the closing brace, so extra options must begin with a comma; an empty
     * string adds none.
     */
    private static final String NAME = "\"name_score\": {\"field\": \"name\", \"query_name\": \"Jon Smith\"%s}";
    /**
     * The query date matches person 1's dob exactly.
     */
    private static final String DATE = "\"date_score\": {\"field\": \"dob\", \"query_date\": \"1970-02-01\"}";
    private static TestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new TestNode();
        // The country.code keyword sub-field is what the doc_score test scores.
        node.request("PUT", "/people", "{\"mappings\": {\"properties\": {\"name\": {\"type\": \"rni_name\"}, "
                + "\"dob\": {\"type\": \"rni_date\"}, \"country\": {\"type\": \"keyword\", \"fields\": {\"code\": {\"type\": \"keyword\"}}}}}}");
        // Documents get ids 1 to 4 in the order of this array.
        String[][] people = {{"John Smith", "1970-02-01", "US"}, {"Jane Smythe", "1971-03-05", "UK"},
            {"Peter Brown", "1970-01-02", "US"}, {"Jon Smyth", "1980-12-12", "CA"}};
        StringBuilder bulk = new StringBuilder();
        for (int i = 0; i < people.length; i++) {
            // The bulk body is newline-delimited: an action line, then a source line, each ended
            // by %n.
            bulk.append(String.format("{\"index\": {\"_id\": \"%d\"}}%n{\"name\": \"%s\", \"dob\": \"%s\", \"country\": \"%s\"}%n",
                    i + 1, people[i][0], people[i][1], people[i][2]));
        }
        // One request, so the documents keep this order in one segment.
        assertEquals(200, node.request("POST", "/people/_bulk?refresh=true", bulk.toString()).status());
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    private static String rniQuery(int windowSize, String function) {
        return "{\"window_size\": " + windowSize + ", \"rni_query\": {" + function + "}}";
    }

    /**
     * The hits of a search, id to score, in response order.
     */
    private static Map<String, Double> search(String query, String rescore) throws Exception {
        TestNode.Response response = node.request("POST", "/people/_search",
                "{\"query\": " + query + (rescore == null ? "" : ", \"rescore\": " + rescore) + "}");
        assertEquals(response.body(), 200, response.status());
        // LinkedHashMap keeps the response order, which ids and the order checks rely on.
        Map<String, Double> hits = new LinkedHashMap<>();
        for (JsonNode hit : response.json().get("hits").get("hits")) {
            hits.put(hit.get("_id").asText(), hit.get("_score").asDouble());
        }
        return hits;
    }

    private static List<String> ids(Map<String, Double> hits) {
        return new ArrayList<>(hits.keySet());
    }

    @Test
    public void nameScoreRescoreOrdersHitsAndDropsZeroScores() throws Exception {
        Map<String, Double> matched = search("{\"match\": {\"name\": \"Jon Smith\"}}", rniQuery(10, String.format(NAME, "")));
        // Only hits 1 and 4 match the name query, and the rescore puts 1 first.
        assertEquals(List.of("1", "4"), ids(matched));
        Map<String, Double> hits = search(MATCH_ALL, rniQuery(10, String.format(NAME, "")));
        // Over all documents, hit 3 is missing from the rescored result, and 4 comes between 1 and
        // 2.
        assertEquals(List.of("1", "4", "2"), ids(hits));
        // Scores are checked to within 0.01: about 0.97 for hit 1 and 0.80 for hit 2.
        assertEquals(0.97, hits.get("1"), 0.01);
        assertEquals(0.80, hits.get("2"), 0.01);
    }

    @Test
    public void allowanceAndRestrictionLeaveHitsUnscored() throws Exception {
        // With a window of 4 and a window_size_allowance of 0.5, only hits 1 and 2 come back, in
        // that order.
        assertEquals(List.of("1", "2"), ids(search(MATCH_ALL,
                rniQuery(4, String.format(NAME, ", \"window_size_allowance\": 0.5")))));
        // Under US_FIRST the US hits score 3 and the others 1; with a score_to_rescore_restriction
        // of 2, only hit 1 comes back.
        assertEquals(List.of("1"), ids(search(US_FIRST,
                rniQuery(10, String.format(NAME, ", \"score_to_rescore_restriction\": 2")))));
    }

    @Test
    public void dateScoreAndDocScoreRescoreLikewise() throws Exception {
        Map<String, Double> byDate = search(MATCH_ALL, rniQuery(10, DATE));
        // Sorted by date closeness: 1 (the exact date), then 3 (1970-01-02), then 2 (1971-03-05);
        // hit 4 (1980) is absent.
        assertEquals(List.of("1", "3", "2"), ids(byDate));
        // A doc_score with a single dob field must give exactly the same ids, order and scores.
        assertEquals(byDate, search(MATCH_ALL,
                rniQuery(10, "\"doc_score\": {\"fields\": [{\"field\": \"dob\", \"value\": \"1970-02-01\"}]}")));
    }

    @Test
    public void functionScoreReplacesUnlessBoostModeIsSet() throws Exception {
        // The %s sits before "functions" so that a boost_mode entry ending in a comma can be
        // inserted.
        String query = "{\"rni_function_score\": {\"query\": " + US_FIRST + ", %s\"functions\": [{"
                + String.format(NAME, "") + "}]}}";
        Map<String, Double> replaced = search(String.format(query, ""), null);
        // Without boost_mode, hit 1 scores the same as its name_score rescore, so the query's
        // score is replaced.
        assertEquals(search(MATCH_ALL, rniQuery(10, String.format(NAME, ""))).get("1"), replaced.get("1"));
        // Hit 3 stays in these results with a score of 0.0.
        assertEquals(0.0, replaced.get("3"), 0);
        // With multiply, hit 1's US_FIRST score of 3 multiplies the name score.
        assertEquals(3 * replaced.get("1"), search(String.format(query, "\"boost_mode\": \"multiply\", "), null).get("1"), 1e-5);
    }

    @Test
    public void docScoreIsWeightedMeanOfFieldScores() throws Exception {
        // A constant_score with no boost gives the US hits, 1 and 3, a query score of 1.
        String us = "{\"constant_score\": {\"filter\": {\"term\": {\"country\": \"US\"}}}}";
        Map<String, Double> docScores = search("{\"function_score\": {\"query\": " + us + ", \"functions\": [{\"doc_score\": "
                + "{\"fields\": [{\"field\": \"name\", \"value\": \"Jon Smith\", \"weight\": 2}, {\"field\": \"dob\", "
                + "\"value\": \"1970-02-01\"}, {\"field\": \"country.code\", \"value\": \"US\"}]}}]}}", null);
        // Twice the name score plus the date score; the country's sub-field, read from the country
        // in the source, scores 1 on every US hit.
        Map<String, Double> nameAndDate = search("{\"rni_function_score\": {\"query\": " + us + ", \"score_mode\": \"sum\", "
                + "\"functions\": [{\"weight\": 2, " + String.format(NAME, "") + "}, {" + DATE + "}]}}", null);
        // Only hits 1 and 3 come back; they are sorted because their order is not checked.
        assertEquals(List.of("1", "3"), ids(docScores).stream().sorted().toList());
        for (String id : docScores.keySet()) {
            // The weights add up to 4 (2 + 1 + 1), and nameAndDate already holds 2 * name + date,
            // so each hit expects (nameAndDate + 1) / 4.
            assertEquals((nameAndDate.get(id) + 1) / 4, docScores.get(id), 1e-5);
        }
    }

    @Test
    public void searchWithoutRniQueryKeepsZeroScoreHits() throws Exception {
        // A filter-only bool query scores all four hits 0.0, and with no rni_query they are all
        // kept.
        assertEquals(Map.of("1", 0.0, "2", 0.0, "3", 0.0, "4", 0.0), search("{\"bool\": {\"filter\": " + MATCH_ALL + "}}", null));
    }

    @Test
    public void mistakesAnswer400() throws Exception {
        // An empty rni_query, two functions at once, an unknown function, and a doc_score without
        // fields each must answer 400; the body has a rescore but no query.
        for (String rescore : List.of(rniQuery(10, ""), rniQuery(10, String.format(NAME, "") + ", " + DATE),
                rniQuery(10, "\"nick_score\": {\"field\": \"name\"}"), rniQuery(10, "\"doc_score\": {}"))) {
            TestNode.Response response = node.request("POST", "/people/_search", "{\"rescore\": " + rescore + "}");
            assertEquals(rescore + " " + response.body(), 400, response.status());
        }
    }
}
