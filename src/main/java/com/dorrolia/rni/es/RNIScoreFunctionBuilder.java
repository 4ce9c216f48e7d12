package com.dorrolia.rni.es;

import java.io.IOException;
import java.util.Objects;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.TransportVersion;
import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.index.query.functionscore.ScoreFunctionBuilder;
import org.elasticsearch.xcontent.ToXContent;
import org.elasticsearch.xcontent.XContentBuilder;

/**
 * Base of the RNI score functions: an optional parameter universe for the match.
 */
public abstract class RNIScoreFunctionBuilder<T extends RNIScoreFunctionBuilder<T>> extends ScoreFunctionBuilder<T> {

    protected static final Logger LOGGER = Loggers.getLogger(RNIScoreFunctionBuilder.class, "RNIScoreFunctionBuilder");

    /**
     * Name of the parameter universe; null means the default parameters.
     */
    private String universe;

    protected RNIScoreFunctionBuilder() {
    }

    /**
     * Read from a stream.
     */
    protected RNIScoreFunctionBuilder(StreamInput in) throws IOException {
        super(in);
        this.universe = in.readOptionalString();
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeOptionalString(universe);
    }

    /**
     * Set the parameter universe used for the match.
     */
    @SuppressWarnings("unchecked")
    public T universe(String universe) {
        this.universe = universe;
        return (T) this;
    }

    public String getUniverse() {
        return universe;
    }

    /**
     * Opens the function's object and writes the universe; subclasses add their fields and close
     * the object.
     */
    @Override
    protected void doXContent(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.startObject(getName());
        if (universe != null) {
            builder.field(RNIScoreFunctionParser.UNIVERSE.getPreferredName(), universe);
        }
    }

    @Override
    protected boolean doEquals(T other) {
        return Objects.equals(universe, other.getUniverse());
    }

    @Override
    protected int doHashCode() {
        return Objects.hashCode(universe);
    }

    @Override
    public TransportVersion getMinimalSupportedVersion() {
        return TransportVersion.zero();
    }
}
