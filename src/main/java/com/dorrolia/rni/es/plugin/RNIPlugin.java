/*
 * Elasticsearch plugin that, when constructed, finds a BT root directory (from system properties
 * first, then a bt_root directory beside the jar) and an optional overlay root, hands both to
 * Pathnames, and logs an error if the license file is missing under that root. It then exposes to
 * Elasticsearch the rni_name and rni_date field mappers, three score functions, a rescorer, a
 * function-score query, an action filter and nine REST handlers. createComponents stores the node
 * client, and getRestHandlers passes it to three dynamic configuration endpoints. Those endpoints
 * are kept so that onIndexModule can attach indexing listeners to their indices. onIndexModule
 * reads the list that getRestHandlers fills, so getRestHandlers must run first.
 */
package com.dorrolia.rni.es.plugin;

import com.dorrolia.names.internal.Pathnames;
import com.dorrolia.names.parameters.internal.StaticParameterSet;
import com.dorrolia.rni.es.DateScoreFunctionBuilder;
import com.dorrolia.rni.es.DateSpecMapper;
import com.dorrolia.rni.es.DocScoreFunctionBuilder;
import com.dorrolia.rni.es.NameMapper;
import com.dorrolia.rni.es.NameScoreFunctionBuilder;
import com.dorrolia.rni.es.RNIFunctionScoreQueryBuilder;
import com.dorrolia.rni.es.dynamic.DynamicConfigurationEndpointHandler;
import com.dorrolia.rni.es.rescorer.RNIRescorerBuilder;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.support.ActionFilter;
import org.elasticsearch.client.internal.Client;
import org.elasticsearch.cluster.node.DiscoveryNodes;
import org.elasticsearch.common.logging.Loggers;
import org.elasticsearch.features.NodeFeature;
import org.elasticsearch.index.IndexModule;
import org.elasticsearch.index.mapper.FieldMapper;
import org.elasticsearch.index.mapper.Mapper;
import org.elasticsearch.plugins.ActionPlugin;
import org.elasticsearch.plugins.MapperPlugin;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.SearchPlugin;
import org.elasticsearch.rest.RestHandler;

public class RNIPlugin extends Plugin implements ActionPlugin, MapperPlugin, SearchPlugin {
    public static final String NAME_TYPE = "rni_name";
    public static final String DATE_TYPE = "rni_date";
    /**
     * Mutable static set that holds the two custom field type names; the static block below fills
     * it when the class loads.
     */
    public static final HashSet<String> RNI_TYPES = new HashSet<>();
    private static final String PLUGIN_NAME = "RNI";
    /**
     * Each plugin-specific property name below has a general counterpart, and the plugin-specific
     * one is read first.
     */
    private static final String PLUGIN_BT_ROOT_PROPERTY = "bt.rni.root";
    private static final String PLUGIN_BT_OVERLAY_ROOT_PROPERTY = "bt.rni.overlay.root";
    private static final String PLUGIN_BT_OVERLAY_RELATIVE_ROOT_PROPERTY = "bt.rni.overlay.relative.root";
    private static final String BT_ROOT_PROPERTY = "bt.root";
    private static final String BT_OVERLAY_ROOT_PROPERTY = "bt.overlay.root";
    private static final String BT_OVERLAY_RELATIVE_ROOT_PROPERTY = "bt.overlay.relative.root";
    private static final Logger LOGGER = Loggers.getLogger(RNIPlugin.class, PLUGIN_NAME);
    
    static {
        RNI_TYPES.add(NAME_TYPE);
        RNI_TYPES.add(DATE_TYPE);
    }

    /**
     * Assigned only by setBTRoot, and only for a path that exists; the constructor uses it to
     * build the license file path.
     */
    private String btRoot;

    /**
     * Null until createComponents runs; getRestHandlers passes whatever value it holds at that
     * moment to the dynamic endpoints.
     */
    private Client client;

    /**
     * The three dynamic configuration handlers created in getRestHandlers, searched in
     * onIndexModule by index name.
     */
    private List<DynamicConfigurationEndpointHandler> customEndpoints;

    /**
     * Parameter set whose setUp copies two boolean parameters into fields; only the dynamic
     * endpoint flag has a public getter.
     */
    public static class Params extends StaticParameterSet {
        boolean enablePromisingTermFiltering;
        boolean enableDynamicConfigurationEndpoints;

        protected void setUp() {
            enablePromisingTermFiltering = getBoolean("enablePromisingTermFiltering");
            enableDynamicConfigurationEndpoints = getBoolean("enableDynamicConfigurationEndpoints");
        }

        public boolean isEnableDynamicConfigurationEndpoints() {
            return enableDynamicConfigurationEndpoints;
        }
    }

    public RNIPlugin() {
        boolean okToBind = true;
 
        // The && short-circuits, so the jar location is tried only when neither root property
        // names an existing directory; okToBind becomes false only if both attempts fail.
        if (!setBTRootFromProperties() && !setBTRootFromJarPath()) {
            LOGGER.error("Could not find BT root directory. RNI plugin will not function.");
            okToBind = false;
        }
        
        // The overlay root is configured even when no BT root was found.
        setOverlayRootFromProperties();

        if (okToBind) {
            // With btRoot "/opt/bt" on a Unix path separator, this builds
            // "/opt/bt/rlp/rlp/licenses/rlp-license.xml"; a missing file is only logged, and
            // construction still succeeds.
            String licenseFileName = btRoot + File.separator + "rlp" + File.separator + "rlp" + File.separator
                + "licenses" + File.separator + "rlp-license.xml";
            if (!new File(licenseFileName).exists()) {
                LOGGER.error("License file for RNI not found in BT root. BT root may be incorrect. RNI plugin may not function. "
                                + new File(licenseFileName).getAbsolutePath());
            }
        }
    }

    private boolean setBTRootFromJarPath() {
        LOGGER.info("Attempting to set BT root directory from the jar path.");
        
        Optional<String> jarPath = getJarPath();
        if (jarPath.isPresent()) {
            // For a jar at "/plugins/rni/rni.jar", getJarPath returns "/plugins/rni", so the
            // candidate root is "/plugins/rni/bt_root"; it is accepted only if that directory
            // exists.
            File btRootDir = new File(jarPath.get(), "bt_root");
            String btRootPath = btRootDir.getAbsolutePath();
            return setBTRoot(btRootPath);
        }
        return false;
    }

    private boolean setBTRootFromProperties() {
        LOGGER.info(String.format("Attempting to set BT root directory from the '%s' property.", PLUGIN_BT_ROOT_PROPERTY));
        
        // The RNI-specific property takes precedence over the general one
        String btRootDir = System.getProperty(PLUGIN_BT_ROOT_PROPERTY);
        if (btRootDir == null) {
            btRootDir = System.getProperty(BT_ROOT_PROPERTY);
        }
        
        // When neither property is set, btRootDir is null and setBTRoot returns false without
        // logging.
        return setBTRoot(btRootDir);
    }

    private void setOverlayRootFromProperties() {
        LOGGER.info(String.format("Attempting to set BT overlay root directory from the '%s' property.", PLUGIN_BT_OVERLAY_ROOT_PROPERTY));
        
        // The relative property wins whenever it is set and the jar directory is known.
        // setOverlayRootByRelativePath returns true even if the resolved directory does not exist,
        // so in that case the absolute overlay property is not consulted.
        if (!setOverlayRootByRelativePath(getRelativeOverlayRootDir())) {
            setOverlayRoot(getAbsoluteOverlayRootDir());
        }
    }

    private String getRelativeOverlayRootDir() {
        return getOverlayRootDir(PLUGIN_BT_OVERLAY_RELATIVE_ROOT_PROPERTY, BT_OVERLAY_RELATIVE_ROOT_PROPERTY);
    }

    private String getAbsoluteOverlayRootDir() {
        return getOverlayRootDir(PLUGIN_BT_OVERLAY_ROOT_PROPERTY, BT_OVERLAY_ROOT_PROPERTY);
    }

    /**
     * Returns the RNI-specific property if set, otherwise the general one, or null when neither is
     * set.
     */
    private String getOverlayRootDir(String rniSpecificProperty, String nonRniSpecificProperty) {
        String overlayRootDir = System.getProperty(rniSpecificProperty);
        if (overlayRootDir == null) {
            overlayRootDir = System.getProperty(nonRniSpecificProperty);
        }
        return overlayRootDir;
    }

    /**
     * Returns true only for a non-null path that exists, and on success updates both this object's
     * btRoot and the global Pathnames root. A null path returns false silently, and a missing path
     * is logged at info level.
     */
    private boolean setBTRoot(String path) {
        boolean rc = false;
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                btRoot = path;
                Pathnames.setBTRootDirectory(path);
                LOGGER.info(String.format("BT root directory set to '%s'", path));
                rc = true;
            } else {
                LOGGER.info(String.format("BT root directory '%s' does not exist.", path));
            }
        }
        
        return rc;
    }

    private boolean setOverlayRootByRelativePath(String relativePath) {
        LOGGER.info("Attempting to set overlay root directory from the jar path.");
        
        if (relativePath == null) {
            return false;
        }
        
        return getJarPath().map(jarPath -> {
            // Path.resolve appends relativePath to the jar directory without normalizing it, so
            // "../overlay" under "/plugins/rni" becomes "/plugins/rni/../overlay"; an absolute
            // relativePath is returned unchanged.
            String overlayRootDir = new File(jarPath).toPath().resolve(relativePath).toString();
            setOverlayRoot(overlayRootDir);
            return true;
        }).orElse(false);
    }

    /**
     * Directory containing the jar, taken from the code source location; empty when the CodeSource
     * is null, its location is no URI or access is denied.
     */
    private Optional<String> getJarPath() {
        try {
            CodeSource cs = getClass().getProtectionDomain().getCodeSource();
            if (cs == null) {
                LOGGER.warn("Failed to get jar path due to null CodeSource");
                return Optional.empty();
            }
            // getParent of the jar file's location gives the directory that contains it, which
            // both root lookups use as their base.
            return Optional.of(new File(cs.getLocation().toURI()).getParent());
        } catch (SecurityException ex) {
            LOGGER.warn("Failed to get jar path due to SecurityException", ex);
            return Optional.empty();
        } catch (URISyntaxException ex) {
            LOGGER.warn("Failed to get jar path due to URISyntaxException", ex);
            return Optional.empty();
        }
    }

    /**
     * A null path is ignored silently, and a missing directory is logged but leaves Pathnames
     * unchanged.
     */
    private void setOverlayRoot(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                Pathnames.setOverlayRootDirectory(path);
                LOGGER.info(String.format("BT overlay root directory set to '%s'", path));
            } else {
                LOGGER.info(String.format("BT overlay root directory '%s' does not exist.", path));
            }
        }
    }

    @Override
    public Collection<RestHandler> getRestHandlers(ActionPlugin.RestHandlersServices services,
                                                   Supplier<DiscoveryNodes> nodesInCluster,
                                                   Predicate<NodeFeature> clusterSupportsFeature) {

        // These three endpoints receive the client stored by createComponents and are the only
        // handlers kept for index-module hooks.
        RestParameterUniverseAction paramEndpoints = new RestParameterUniverseAction(client);
        RestTokenOverrideAction tokenEndpoints = new RestTokenOverrideAction(client);
        RestStopwordsAction stopwordEndpoints = new RestStopwordsAction(client);
        // Recorded here so onIndexModule can match each handler's index name against indices as
        // they are created.
        customEndpoints = Arrays.asList(paramEndpoints, tokenEndpoints, stopwordEndpoints);

        // The nine handlers registered with Elasticsearch; the three dynamic ones are the same
        // instances kept in customEndpoints.
        return Arrays.asList(new RestGetVersionAction(), new RestPairwiseMatchAction(),
                new RestRecordMatchAction(), new RestGetSettingsAction(), new RestGetLicenseAction(),
                new RestNameFrequencyAction(), paramEndpoints, tokenEndpoints, stopwordEndpoints);
    }

    @Override
    public Collection<?> createComponents(Plugin.PluginServices services) {

        // Stored for getRestHandlers before delegating to the default component creation.
        client = services.client();
        return super.createComponents(services);
    }

    @Override
    public List<ScoreFunctionSpec<?>> getScoreFunctions() {
        List<SearchPlugin.ScoreFunctionSpec<?>> scoreFunctions = new ArrayList<>();
        // Each spec pairs the name used in query JSON with a stream constructor for transport and
        // a parser for request bodies.
        scoreFunctions.add(new SearchPlugin.ScoreFunctionSpec<>("name_score",
                NameScoreFunctionBuilder::new,
                NameScoreFunctionBuilder.PARSER));
        scoreFunctions.add(new SearchPlugin.ScoreFunctionSpec<>("date_score",
                DateScoreFunctionBuilder::new,
                DateScoreFunctionBuilder.PARSER));
        scoreFunctions.add(new SearchPlugin.ScoreFunctionSpec<>("doc_score",
                DocScoreFunctionBuilder::new,
                DocScoreFunctionBuilder.PARSER));
        return scoreFunctions;
    }

    @Override
    public Map<String, Mapper.TypeParser> getMappers() {
        Map<String, Mapper.TypeParser> mappers = new HashMap<>();
        // Each mapper builder receives the field name and the settings of the index that declares
        // the field type.
        mappers.put(NAME_TYPE, new FieldMapper.TypeParser((name, context) -> new NameMapper.Builder(name, context.getIndexSettings())));
        mappers.put(DATE_TYPE, new FieldMapper.TypeParser((name, context) -> new DateSpecMapper.Builder(name, context.getIndexSettings())));
        return mappers;
    }

    @Override
    public List<RescorerSpec<?>> getRescorers() {
        // Registers "rni_query" as a rescorer name, parsed by RNIRescorerBuilder.fromXContent.
        return Collections.singletonList(
                new RescorerSpec<>("rni_query", RNIRescorerBuilder::new, parser ->
                        RNIRescorerBuilder.fromXContent(parser)));
    }

    @Override
    public List<SearchPlugin.QuerySpec<?>> getQueries() {
        return Collections.singletonList(
                new SearchPlugin.QuerySpec<>("rni_function_score",
                        RNIFunctionScoreQueryBuilder::new,
                        RNIFunctionScoreQueryBuilder::fromXContent));
    }

    /**
     * Registers the indexing operation listener of the dynamic configuration endpoint handler
     * that owns the given index, if any.
     */
    @Override
    public void onIndexModule(IndexModule indexModule) {
        // Stops at the first handler whose index name matches, adding its listener before calling
        // its onIndexModule hook; indices with no matching handler are left untouched.
        for (DynamicConfigurationEndpointHandler handler : customEndpoints) {
            if (handler.getIndexName().equals(indexModule.getIndex().getName())) {
                indexModule.addIndexOperationListener(handler.getIndexingOperationListener());
                handler.onIndexModule();
                break;
            }
        }
    }

    @Override
    public Collection<ActionFilter> getActionFilters() {
        // Every search and other transport action passes through this single
        // ZeroScoreActionFilter.
        return Collections.singletonList(new ZeroScoreActionFilter());
    }
}
