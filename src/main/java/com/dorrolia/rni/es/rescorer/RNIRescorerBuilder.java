/*
 * Defines the rni_query rescorer around a single RNI score function. fromXContent parses the
 * function from the request, and the stream constructor and doWriteTo carry it between nodes.
 * innerBuildContext turns the builder into a Context holding the shard's ScoreFunction and how
 * many hits of the window it scores. RNIRescorer.rescore uses that Context to rescore the hits and
 * records which docs it rescored. explain reads that record, so it gives a function explanation
 * only for those docs.
 */
package com.dorrolia.rni.es.rescorer;

import com.dorrolia.rni.es.DateScoreFunctionBuilder;
import com.dorrolia.rni.es.DocScoreFunctionBuilder;
import com.dorrolia.rni.es.NameScoreFunction;
import com.dorrolia.rni.es.NameScoreFunctionBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.common.ParsingException;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.lucene.search.function.LeafScoreFunction;
import org.elasticsearch.common.lucene.search.function.ScoreFunction;
import org.elasticsearch.index.query.QueryRewriteContext;
import org.elasticsearch.index.query.SearchExecutionContext;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;
import org.elasticsearch.search.rescore.RescoreContext;
import org.elasticsearch.search.rescore.Rescorer;
import org.elasticsearch.search.rescore.RescorerBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentParser;

/**
 * The rni_query rescorer: rescores the window with one RNI score function.
 */
public class RNIRescorerBuilder extends RescorerBuilder<RNIRescorerBuilder> {

    /**
     * Used both as the JSON key and as the named-writeable name, so parsing and stream reading
     * resolve to this class.
     */
    public static final String NAME = "rni_query";

    /**
     * The score function names accepted inside rni_query; any other name is rejected while
     * parsing.
     */
    private static final Set<String> FUNCTIONS = Set.of(NameScoreFunctionBuilder.NAME, DateScoreFunctionBuilder.NAME,
            DocScoreFunctionBuilder.NAME);

    private final ScoreFunctionBuilder<?> function;

    public RNIRescorerBuilder(ScoreFunctionBuilder<?> function) {
        // A rescorer without a function cannot build a context, so null is refused at
        // construction.
        this.function = Objects.requireNonNull(function);
    }

    /**
     * Read from a stream.
     */
    public RNIRescorerBuilder(StreamInput in) throws IOException {
        // super(in) reads the base rescorer fields first, and then the function is read, mirroring
        // doWriteTo, which writes it after the base fields.
        super(in);
        this.function = in.readNamedWriteable(ScoreFunctionBuilder.class);
    }

    /**
     * Body {"name_score"|"date_score"|"doc_score": {...}}: exactly one RNI score function.
     */
    public static RNIRescorerBuilder fromXContent(XContentParser parser) throws IOException {
        ScoreFunctionBuilder<?> function = null;
        String name = null;
        XContentParser.Token token;
        // A FIELD_NAME token records the name, and the token after it must be an object under a
        // listed name; {"name_score": {...}, "date_score": {...}} fails on the second object, and
        // {"name_score": 1} fails as unsupported.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                name = parser.currentName();
            } else if (token != XContentParser.Token.START_OBJECT || !FUNCTIONS.contains(name)) {
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] does not support [" + name
                        + "], only one of " + FUNCTIONS);
            } else if (function != null) {
                throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] takes only one score function");
            } else {
                // The function's registered parser reads its own object, leaving the parser at
                // that object's end for the next iteration.
                function = parser.namedObject(ScoreFunctionBuilder.class, name, null);
            }
        }
        if (function == null) {
            // An empty rni_query object ends the loop without a function.
            throw new ParsingException(parser.getTokenLocation(), "[" + NAME + "] requires one of " + FUNCTIONS);
        }
        return new RNIRescorerBuilder(function);
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        // Only the function is written here; the base class writes its own fields.
        out.writeNamedWriteable(function);
    }

    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        // The function's JSON is nested under "rni_query", the shape fromXContent reads back.
        builder.startObject(NAME);
        function.toXContent(builder, params);
        builder.endObject();
    }

    /**
     * Only name_score narrows the scored part of the window, by its window size allowance.
     */
    @Override
    protected RescoreContext innerBuildContext(int windowSize, SearchExecutionContext context) throws IOException {
        ScoreFunction scoreFunction = function.toFunction(context);
        // A window of 100 with a name_score allowance of 0.25 scores ceil(25.0) = 25 hits;
        // date_score and doc_score use 1 and score the whole window; a value above the window is
        // capped in rescore.
        double allowance = scoreFunction instanceof NameScoreFunction name ? name.getWindowSizeAllowance() : 1;
        return new Context(windowSize, scoreFunction, (int) Math.ceil(windowSize * allowance));
    }

    @Override
    public RNIRescorerBuilder rewrite(QueryRewriteContext ctx) {
        // Nothing in the function is rewritten, so the builder is returned unchanged.
        return this;
    }

    @Override
    public String getWriteableName() {
        return NAME;
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        // The lowest version, so the rescorer is sent to nodes of any transport version.
        return TransportVersion.zero();
    }

    @Override
    public boolean equals(Object obj) {
        // The cast is reached only after super.equals has matched, and then the function decides
        // equality.
        return super.equals(obj) && function.equals(((RNIRescorerBuilder) obj).function);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), function);
    }

    /**
     * The score function and how many hits of the window it scores.
     */
    static class Context extends RescoreContext {
        /**
         * Built for the shard in innerBuildContext and used for every leaf the hits fall in.
         */
        private final ScoreFunction function;
        /**
         * How many hits from the top of the window the function scores; it may be larger than the
         * window.
         */
        private final int scoredSize;

        Context(int windowSize, ScoreFunction function, int scoredSize) {
            super(windowSize, RNIRescorer.INSTANCE);
            this.function = function;
            this.scoredSize = scoredSize;
        }
    }

    /**
     * Scores the first hits of the window with the function, their first-pass score as incoming
     * score; the rest of the window scores 0. Hits past the window keep their score.
     */
    static class RNIRescorer implements Rescorer {
        /**
         * Holds no state, so every Context shares this one instance.
         */
        static final RNIRescorer INSTANCE = new RNIRescorer();

        @Override
        public TopDocs rescore(TopDocs topDocs, IndexSearcher searcher, RescoreContext rescoreContext) throws IOException {
            Context context = (Context) rescoreContext;
            ScoreDoc[] hits = topDocs.scoreDocs;
            // A window larger than the result set is cut down to the number of hits.
            int window = Math.min(context.getWindowSize(), hits.length);
            // Doc values are read forwards, so the hits are scored in document order.
            ScoreDoc[] scored = Arrays.copyOf(hits, Math.min(context.scoredSize, window));
            // Arrays.copyOf copies the references, so setting a score on a sorted hit changes the
            // same ScoreDoc in hits, whose order is left as it was.
            Arrays.sort(scored, Comparator.comparingInt(hit -> hit.doc));
            List<LeafReaderContext> leaves = searcher.getIndexReader().leaves();
            Set<Integer> rescored = new HashSet<>();
            int leaf = -1;
            LeafScoreFunction leafFunction = null;
            for (ScoreDoc hit : scored) {
                // Because the hits are in doc order, the leaf changes only when a new segment
                // starts, and its leaf function is built once per leaf.
                int hitLeaf = ReaderUtil.subIndex(hit.doc, leaves);
                if (hitLeaf != leaf) {
                    leaf = hitLeaf;
                    leafFunction = context.function.getLeafScoreFunction(leaves.get(leaf));
                }
                // The function takes the doc id relative to its leaf, which is the global id minus
                // the leaf's docBase, and takes the first-pass score as the incoming score.
                hit.score = (float) leafFunction.score(hit.doc - leaves.get(leaf).docBase, hit.score);
                rescored.add(hit.doc);
            }
            // With a window of 100 and 25 scored hits, hits 25 to 99 in first-pass order get 0,
            // and hits from 100 on keep their scores.
            for (int i = scored.length; i < window; i++) {
                hits[i].score = 0;
            }
            // Only the hits the function scored are recorded, so explain treats the zeroed hits as
            // not rescored.
            context.setRescoredDocs(rescored);
            // All hits, including those past the window, are sorted by their new scores.
            Arrays.sort(hits, SCORE_DOC_COMPARATOR);
            return topDocs;
        }

        @Override
        public Explanation explain(int topLevelDocId, IndexSearcher searcher, RescoreContext rescoreContext,
                                   Explanation sourceExplanation) throws IOException {
            Context context = (Context) rescoreContext;
            // Docs the function did not score, including those set to 0, keep the first-pass
            // explanation.
            if (!context.isRescored(topLevelDocId)) {
                return sourceExplanation;
            }
            List<LeafReaderContext> leaves = searcher.getIndexReader().leaves();
            LeafReaderContext leaf = leaves.get(ReaderUtil.subIndex(topLevelDocId, leaves));
            // The explanation is computed on the doc's leaf with its leaf-relative id, the same
            // way rescore computed the score.
            return context.function.getLeafScoreFunction(leaf).explainScore(topLevelDocId - leaf.docBase, sourceExplanation);
        }
    }
}
