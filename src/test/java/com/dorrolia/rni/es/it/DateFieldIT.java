/*
 * Starts one TestNode, creates three indices whose rni_date fields use different formats, indexes
 * each input form, and refreshes once so that every search sees all the documents. The tests only
 * read the shared documents, and they check hit ids, the order of the hits and status codes. ids
 * sorts the leading tied hits, so hits with equal scores compare the same whatever order the node
 * returns them in.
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
 * The rni_date field: dates indexed in their several forms, found by term and match queries, and
 * scored by date_score.
 */
public class DateFieldIT {
    private static TestNode node;

    @BeforeClass
    public static void startNode() throws Exception {
        node = new TestNode();
        // The keyword field "name" exists only so that a date_score on a field that is not
        // rni_date can be shown to fail.
        put("/iso", "{\"mappings\": {\"properties\": {\"dob\": {\"type\": \"rni_date\"}, \"name\": {\"type\": \"keyword\"}}}}");
        put("/dmy", "{\"mappings\": {\"properties\": {\"dob\": {\"type\": \"rni_date\", \"format\": \"dd/MM/yyyy\"}}}}");
        put("/iso/_doc/same", "{\"dob\": \"1970-02-01\"}");
        put("/iso/_doc/object", "{\"dob\": {\"data\": \"01.02.1970\", \"format\": \"dd.MM.yyyy\"}}");
        // This is the query date with its day and month swapped, which date_score ranks below the
        // exact date and above a different year.
        put("/iso/_doc/swapped", "{\"dob\": {\"data\": \"1970-01-02\"}}");
        // Only the first date, 1980-02-01, is indexed, so this document scores as a different year
        // against 1970-02-01.
        put("/iso/_doc/year", "{\"dob\": [\"1980-02-01\", \"1970-02-01\"]}");
        put("/dmy/_doc/text", "{\"dob\": \"01/02/1970\"}");
        // 2678400000 milliseconds is 31 days after the epoch, which is 1970-02-01 in UTC, the same
        // date as 01/02/1970.
        put("/dmy/_doc/millis", "{\"dob\": \"2678400000\"}");
        // Only the first entry, 02/01/1970, is indexed, so a term query for 01/02/1970 does not
        // find this document.
        put("/dmy/_doc/array", "{\"dob\": [\"02/01/1970\", \"01/02/1970\"]}");
        put("/partial", "{\"mappings\": {\"properties\": {\"yob\": {\"type\": \"rni_date\", \"format\": \"yyyy\"}, "
                + "\"ym\": {\"type\": \"rni_date\", \"format\": \"MM/yyyy\"}}}}");
        // Documents a and b share the year 1990 in ym and differ only in the month, while yob
        // differs between them.
        put("/partial/_doc/a", "{\"yob\": \"1990\", \"ym\": \"05/1990\"}");
        put("/partial/_doc/b", "{\"yob\": \"1985\", \"ym\": \"06/1990\"}");
        // A null, empty or missing date is indexed without the field.
        put("/dmy/_doc/null", "{\"dob\": null}");
        put("/dmy/_doc/empty", "{\"dob\": \"\"}");
        put("/dmy/_doc/none", "{\"dob\": []}");
        // A single refresh after all the PUTs makes the documents searchable, so no search depends
        // on the refresh interval.
        assertEquals(200, node.request("POST", "/_refresh", null).status());
    }

    @AfterClass
    public static void stopNode() throws Exception {
        node.close();
    }

    private static void put(String path, String body) throws Exception {
        TestNode.Response response = node.request("PUT", path, body);
        // Any status below 300 passes, and the response body is shown as the failure message.
        assertTrue(response.body(), response.status() < 300);
    }

    private static TestNode.Response search(String index, String query) throws Exception {
        return node.request("POST", "/" + index + "/_search", "{\"query\": " + query + "}");
    }

    private static JsonNode hits(String index, String query) throws Exception {
        TestNode.Response response = search(index, query);
        assertEquals(response.body(), 200, response.status());
        // path returns a missing node instead of null, so an absent hits object gives an empty
        // list.
        return response.json().path("hits").path("hits");
    }

    /**
     * The ids of the hits, the first ones (tied in score) sorted.
     */
    private static List<String> ids(JsonNode hits, int tied) {
        List<String> ids = new ArrayList<>();
        for (JsonNode hit : hits) {
            ids.add(hit.path("_id").asText());
        }
        // subList is a view of the list, so this sorts only the first tied ids in place; a tied
        // count of 0 leaves the score order unchanged.
        ids.subList(0, tied).sort(null);
        return ids;
    }

    private static String dateScore(String function) {
        // The function_score has no query, so every document in the index is scored.
        return "{\"function_score\": {\"functions\": [{\"date_score\": " + function + "}]}}";
    }

    @Test
    public void termAndMatchFindTheIndexedDate() throws Exception {
        // An object is read with its own format, an array indexes its first date only.
        assertEquals(List.of("object", "same"), ids(hits("iso", "{\"term\": {\"dob\": \"1970-02-01\"}}"), 2));
        // The year document is found by its first date, and the other documents in the index are
        // not.
        assertEquals(List.of("year"), ids(hits("iso", "{\"match\": {\"dob\": \"1980-02-01\"}}"), 0));
        // The mapping's format reads the field, and a text it cannot read is epoch milliseconds.
        assertEquals(List.of("millis", "text"), ids(hits("dmy", "{\"match\": {\"dob\": \"01/02/1970\"}}"), 2));
        // Only the array document has 02/01/1970 as its first date.
        assertEquals(List.of("array"), ids(hits("dmy", "{\"term\": {\"dob\": \"02/01/1970\"}}"), 0));
        // A format without a day reads the year, and the month where it has one.
        assertEquals(List.of("b"), ids(hits("partial", "{\"match\": {\"yob\": \"1985\"}}"), 0));
        // The month in ym tells document a apart from document b, which has the same year.
        assertEquals(List.of("a"), ids(hits("partial", "{\"match\": {\"ym\": \"05/1990\"}}"), 0));
    }

    @Test
    public void dateScoreRanksSameDateThenSwappedDayAndMonthThenOtherYear() throws Exception {
        JsonNode hits = hits("iso", dateScore("{\"field\": \"dob\", \"query_date\": \"1970-02-01\"}"));
        // object and same tie at the top, so the first two ids are sorted before the list is
        // compared.
        assertEquals(List.of("object", "same", "swapped", "year"), ids(hits, 2));
        // Hit 1 is one of the two exact matches, and an exact date scores 1.0.
        assertEquals(1.0, hits.get(1).path("_score").asDouble(), 1e-6);
        assertTrue(hits.get(1).path("_score").asDouble() > hits.get(2).path("_score").asDouble());
        assertTrue(hits.get(2).path("_score").asDouble() > hits.get(3).path("_score").asDouble());
    }

    @Test
    public void mistakesAnswer400() throws Exception {
        // The cases are: month 13, an ISO date in an index whose format is dd/MM/yyyy, an
        // unreadable query_date, a missing field, a missing query_date, and a field that is not
        // rni_date.
        for (String[] mistake : new String[][] {
            {"iso", "{\"term\": {\"dob\": \"1970-13-01\"}}"},
            {"dmy", "{\"match\": {\"dob\": \"1970-02-01\"}}"},
            {"iso", dateScore("{\"field\": \"dob\", \"query_date\": \"someday\"}")},
            {"iso", dateScore("{\"query_date\": \"1970-02-01\"}")},
            {"iso", dateScore("{\"field\": \"dob\"}")},
            {"iso", dateScore("{\"field\": \"name\", \"query_date\": \"1970-02-01\"}")}}) {
            assertEquals(mistake[1], 400, search(mistake[0], mistake[1]).status());
        }
    }
}
