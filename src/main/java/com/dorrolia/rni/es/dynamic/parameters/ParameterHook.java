package com.dorrolia.rni.es.dynamic.parameters;

import com.dorrolia.names.parameters.internal.ParameterException;
import com.dorrolia.names.parameters.internal.ParameterInstanceSetting;
import com.dorrolia.names.parameters.internal.ParameterUtils;
import com.dorrolia.rni.es.dynamic.DynamicEndpointHook;
import com.dorrolia.rni.es.dynamic.ElasticsearchDynamicConfigurationEndpointUtils;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.common.logging.Loggers;

/**
 * Elasticsearch hook to manage parameters associated with each profile.
 *
 */
public class ParameterHook implements DynamicEndpointHook, Supplier<Collection<ParameterInstanceSetting>> {
    private static final Logger LOG = Loggers.getLogger(ParameterHook.class, "ParameterHook");

    private static final String TIMEOUT_PROPERTY = "bt.parameter.timeout";
    private static final String DEFAULT_TIMEOUT = "15000";

    private Client client;

    private ElasticsearchDynamicConfigurationEndpointUtils utils;

    /**
     * Volatile so that a flag set through setOutOfDate on another thread is seen by get.
     */
    private volatile boolean outOfDate;

    /**
     * Creates the parameter hook for a given index.
     * @param indexName name of index the hook is backed by.
     */
    public ParameterHook(String indexName) {
        utils = new ElasticsearchDynamicConfigurationEndpointUtils(indexName);
    }

    @Override
    public Collection<ParameterInstanceSetting> get() {
        // Null means there is nothing to reload; the search runs only after setOutOfDate(true).
        if (!outOfDate) {
            return null;
        }
        // Cleared before the search, even when no result arrives, so a failed or timed-out fetch
        // is not repeated until setOutOfDate(true) is called again, and a call made during the
        // search is kept.
        outOfDate = false;
        // Each path in the query thread counts the latch down once, so the wait ends on a
        // response, a failure or an error thrown by the search call, or else at the timeout.
        final CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Set<ParameterDoc>> params = new AtomicReference<>();
        Runnable query = () -> {
            try {
                // setClient must have been called before the first get that runs a search.
                client.search(utils.getAllDocumentsRequest(), new ActionListener<SearchResponse>() {
                    @Override
                    public void onResponse(SearchResponse searchResponse) {
                        params.set(utils.processSearchResultsToSet(searchResponse, ParameterDocUtils::processSearchHit));
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        LOG.warn("Exception while fetching parameters for hook: ", e);
                        latch.countDown();
                    }
                });
            } catch (AssertionError | RuntimeException e) {
                LOG.warn("Error when fetching parameters for hook: ", e);
                latch.countDown();
            }
        };
        new Thread(query).start();
        try {
            // Timeout is in milliseconds, default 15000 (15 s), and is read on every call. A
            // non-numeric value throws NumberFormatException out of get. The result of await is
            // ignored, so a timeout leaves params empty.
            latch.await(Long.parseLong(System.getProperty(TIMEOUT_PROPERTY, DEFAULT_TIMEOUT)), TimeUnit.MILLISECONDS);
            Set<ParameterDoc> fetched = params.get();
            // Null here means failure or timeout, and the caller gets null in that case as well.
            return (fetched == null) ? null : ParameterUtils.mapToSettings(ParameterDocUtils.indexListToMap(fetched));
        } catch (ParameterException e) {
            LOG.error("Encountered exception parsing indexed parameter: ", e);
        } catch (InterruptedException e) {
            LOG.error("Encountered exception in query thread: ", e);
            Thread.currentThread().interrupt();
        }
        return null;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    @Override
    public void setOutOfDate(boolean outOfDate) {
        this.outOfDate = outOfDate;
    }
}
