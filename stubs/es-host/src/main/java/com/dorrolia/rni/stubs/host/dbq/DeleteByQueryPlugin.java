// Stand-in for Elasticsearch's reindex module, reduced to the delete-by-query action the plug-in calls.
package com.dorrolia.rni.stubs.host.dbq;

import java.util.List;

import org.elasticsearch.index.reindex.DeleteByQueryAction;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.Plugin;

/**
 * Registers {@link TransportDeleteByQueryAction} for {@link DeleteByQueryAction}.
 */
public class DeleteByQueryPlugin extends Plugin implements ActionPlugin {

    @Override
    public List<ActionHandler> getActions() {
        return List.of(new ActionHandler(DeleteByQueryAction.INSTANCE, TransportDeleteByQueryAction.class));
    }
}
