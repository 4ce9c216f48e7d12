package com.dorrolia.rni.es.plugin;

import com.dorrolia.rni.match.MatchScorer;

/**
 * Gives the one match scorer that the endpoints and score functions share.
 */
public final class MatchScorerService {
    private static final MatchScorer MATCH_SCORER = new MatchScorer();

    private MatchScorerService() {
    }

    public static MatchScorer findMatchScorer() {
        return MATCH_SCORER;
    }
}
