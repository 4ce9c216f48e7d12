package com.dorrolia.rni.es.dynamic;

import com.dorrolia.names.util.DataFileHook;
import com.dorrolia.names.util.TSVFile;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.search.SearchHit;

/**
 * Definition for a data file hook whose data is sourced from elasticsearch.
 * @param <T> the type information.
 */
public abstract class DynamicDataFileHook<T> implements DataFileHook, DynamicEndpointHook {

    /**
     * Default timeout value, in milliseconds (30 seconds).
     */
    private static final String DEFAULT_TIMEOUT = "30000";

    /**
     * Utility methods for interacting with dynamic elasticsearch indices.
     */
    protected ElasticsearchDynamicConfigurationEndpointUtils utils;

    /**
     * Most recently seen values in the index in a map from key to its set of values.
     */
    private final AtomicReference<Map<String, Set<T>>> lastSeen = new AtomicReference<>(null);
    private final String timeoutProperty;
    private Client client;
    private volatile boolean outOfDate;

    /**
     * Protected constructor.
     * @param utils utility methods for interacting with the index.
     * @param timeoutProperty the value of the timeout property for index reads.
     */
    protected DynamicDataFileHook(
            final ElasticsearchDynamicConfigurationEndpointUtils utils,
            final String timeoutProperty) {
        this.utils = utils;
        this.timeoutProperty = timeoutProperty;
    }

    /**
     * Returns the keys whose content has changed since all of them were last fetched.
     */
    private Set<String> fetchFromIndex() {
        // The search runs on a new thread while this thread waits on the latch, and every handled
        // outcome counts it down once, an error thrown from client.search too.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Set<String>> changedKeys = new AtomicReference<>(new HashSet<>());
        Runnable query = () -> {
            // Fetch all documents from the index
            try {
                client.search(
                        utils.getAllDocumentsRequest(), new ActionListener<SearchResponse>() {
                            @Override
                            public void onResponse(final SearchResponse searchResponse) {
                                Map<String, Set<T>> fetchedContent = utils.processSearchResultsToDocument(searchResponse, getSearchHitProcessor());
                                Set<String> changes = new HashSet<>();
                                // On the first fetch prev is an empty map, so every fetched key
                                // counts as changed.
                                Map<String, Set<T>> prev = lastSeen.get();
                                if (prev == null) {
                                    prev = new HashMap<>();
                                    lastSeen.set(prev);
                                }

                                // A key has changed when it was removed or its value set differs,
                                // and the next loop adds new keys. Example: prev {a={1}, b={2}}
                                // and fetched {a={1}, c={3}} give {b, c}.
                                for (Map.Entry<String, Set<T>> entry: prev.entrySet()) {
                                    String key = entry.getKey();
                                    if (!fetchedContent.containsKey(key)
                                            || !fetchedContent.get(key).equals(entry.getValue())) {
                                        changes.add(key);
                                    }
                                }

                                for (String key : fetchedContent.keySet()) {
                                    if (!prev.containsKey(key)) {
                                        changes.add(key);
                                    }
                                }

                                // lastSeen is replaced only when something changed, so an
                                // unchanged fetch keeps the earlier map object.
                                if (!changes.isEmpty()) {
                                    lastSeen.set(fetchedContent);
                                    changedKeys.set(changes);
                                }
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(final Exception e) {
                                getLogger().error("Exception while fetching elements for hook: ", e);
                                setOutOfDate(true);
                                latch.countDown();
                            }
                        });
            } catch (AssertionError | RuntimeException e) {
                getLogger().error("Error when fetching elements for hook: ", e);
                setOutOfDate(true);
                latch.countDown();
            }
        };
        new Thread(query).start();
        try {
            // The timeout in milliseconds comes from the system property named by timeoutProperty,
            // else from getTimeoutValue(), which defaults to "30000". A non-numeric value makes
            // parseLong throw NumberFormatException.
            boolean succeeded = latch.await(Long.parseLong(System.getProperty(timeoutProperty, getTimeoutValue())), TimeUnit.MILLISECONDS);
            if (!succeeded) {
                getLogger().error("Fetching all elements from the index timed out");
                setOutOfDate(true);
            }

            // After a timeout this returns whatever the search thread has stored so far, which is
            // the initial empty set unless a response has already arrived.
            return changedKeys.get();
        } catch (InterruptedException e) {
            getLogger().error("Encountered exception in query thread: ", e);
            setOutOfDate(true);
            Thread.currentThread().interrupt();
            return new HashSet<>();
        }
    }

    public synchronized boolean outOfDate() {
        return this.outOfDate;
    }

    public Collection<String> getChangedKeys() {
        // Cleared before fetching so that any failure during this fetch sets it back to true.
        outOfDate = false;
        return fetchFromIndex();
    }

    /**
     * Gets the {@link TSVFile.Line}s corresponding to the key, checking each
     * line against the expected number of columns.  The check is skipped by
     * using the {@code -1} value for {@code columns}.
     *
     * @param key the key whose contents to get.
     * @param columns the number of columns expected, or -1 to skip column
     *         count validation.
     * @param original callback for regular data fetching (if the hook chooses not to deal with this key).
     */
    public Iterable<TSVFile.Line> iterate(final String key,
                                          final int columns, final Callable<Iterable<TSVFile.Line>> original) {
        // Null until a fetch completes, including after prepareBulkIndex. In that case the caller
        // gets null rather than lines.
        Map<String, Set<T>> indexContent = lastSeen.get();
        if (indexContent == null) {
            return null;
        }

        Iterable<TSVFile.Line> lines = asTSVLine(indexContent.get(key));

        if (columns != -1 && lines != null) {
            for (TSVFile.Line line : lines) {
                String[] data = line.getData();

                // Any columns value of zero or below skips the check, not only -1. Example:
                // columns 3 with a two-field line throws ReadException.
                if (data.length != columns && columns > 0) {
                    throw new ReadException(String.format("Found %d columns (expected %d) on line %s of %s.",
                            data.length, columns, line, key));
                }
            }
        }

        return lines;
    }

    /**
     * Thrown when a read exception occurs.
     */
    public static final class ReadException extends RuntimeException {
        /**
         * Constructs a read exception with a formatted message.
         * @param msg the message to display.
         */
        private ReadException(final String msg) {
            super(msg);
        }
    }

    public void setClient(final Client client) {
        this.client = client;
    }

    @Override
    public void setOutOfDate(final boolean out) {
        outOfDate = out;
    }

    public void prepareBulkIndex() {
        // Dropping lastSeen makes iterate return null and makes the next fetch report every
        // indexed key as changed.
        outOfDate = false;
        lastSeen.set(null);
    }

    public String getTimeoutValue() {
        return DEFAULT_TIMEOUT;
    }

    /**
     * Returns the processor which adds each search hit to the map from key to values.
     * @return a search hit processor.
     */
    public abstract BiConsumer<SearchHit, Map<String, Set<T>>> getSearchHitProcessor();

    /**
     * Retrieves the current logger.
     * @return the logger.
     */
    public abstract Logger getLogger();

    /**
     * Transforms an input set to a TSV Line.
     * @param value input set.
     * @return transformed set.
     */
    protected abstract Iterable<TSVFile.Line> asTSVLine(Set<T> value);
}
