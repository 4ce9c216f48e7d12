// Stand-in for the Elasticsearch distribution's start-up: lays out a home and starts one node on loopback.
package com.dorrolia.rni.stubs.host;

import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Stream;

import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.core.IOUtils;
import org.elasticsearch.env.Environment;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.Node;
import org.elasticsearch.plugins.PluginsLoader;

/**
 * Starts a single Elasticsearch node with the plug-in zip named by {@code RNI_PLUGIN_ZIP} installed.
 * Arguments are {@code -Ename=value} node settings, overriding the defaults here ({@code path.home}
 * included). The home's config, modules and plugins folders are laid out anew on each start from the
 * jars this build copied beside the launcher jar; its data and logs folders are kept between starts.
 * SIGTERM closes the node.
 */
public final class NodeLauncher {
    private static final String DESCRIPTOR = "plugin-descriptor.properties";

    private NodeLauncher() {
    }

    public static void main(final String[] args) throws Exception {
        final Path target = Path.of(NodeLauncher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        final Settings.Builder given = Settings.builder();
        for (final String arg : args) {
            final int eq = arg.indexOf('=');
            if (!arg.startsWith("-E") || eq < 0) {
                throw new IllegalArgumentException("expected -Ename=value, got " + arg);
            }
            given.put(arg.substring(2, eq), arg.substring(eq + 1));
        }
        Settings settings = Settings.builder()
                .put("path.home", target.resolve("es-home").toString())
                .put("network.host", "127.0.0.1")
                .put("http.port", 9200)
                .put("transport.port", 9300)
                .put("discovery.type", "single-node")
                .put("node.name", "rni-node")
                .put("cluster.name", "rni-cluster")
                .put(given.build())
                .build();
        final Path home = Path.of(settings.get("path.home")).toAbsolutePath();
        settings = Settings.builder().put(settings).put("path.home", home.toString()).build();
        layOut(home, target, Path.of(System.getenv("RNI_PLUGIN_ZIP")));

        LogConfigurator.configureESLogging();
        LogConfigurator.configureWithoutConfig(settings);
        final Environment env = new Environment(settings, home.resolve("config"));
        final Node node = new Node(env, PluginsLoader.createPluginsLoader(
                PluginsLoader.loadModulesBundles(env.modulesDir(), false),
                PluginsLoader.loadPluginsBundles(env.pluginsDir(), false), Map.of()));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }));
        node.start();
        System.out.println("node started: http://" + node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress());
        // The node's threads are daemons: the main thread keeps the process up until SIGTERM.
        new CountDownLatch(1).await();
    }

    /**
     * Lays out the home as an install would: transport-netty4 and delete-by-query under modules/,
     * the plug-in zip unpacked under plugins/rni/.
     */
    private static void layOut(final Path home, final Path target, final Path pluginZip) throws IOException {
        final Path modules = home.resolve("modules");
        IOUtils.rm(home.resolve("config"), modules, home.resolve("plugins"));
        for (final String dir : List.of("config", "data", "logs")) {
            Files.createDirectories(home.resolve(dir));
        }
        final List<Path> netty;
        try (Stream<Path> jars = Files.list(target.resolve("transport-netty4"))) {
            netty = jars.toList();
        }
        installModule(modules.resolve("transport-netty4"), netty, "transport-netty4");
        try (Stream<Path> jars = Files.list(target)) {
            installModule(modules.resolve("delete-by-query"),
                    jars.filter(jar -> jar.toString().endsWith("-delete-by-query.jar")).toList(), "delete-by-query");
        }
        try (FileSystem zip = FileSystems.newFileSystem(pluginZip); Stream<Path> files = Files.walk(zip.getPath("/"))) {
            final Path plugin = Files.createDirectories(home.resolve("plugins")).resolve("rni");
            for (final Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, plugin.resolve(zip.getPath("/").relativize(file).toString()));
            }
        }
    }

    /**
     * Copies a module's jars to its folder and its descriptor out of the jar that carries it.
     */
    private static void installModule(final Path dir, final List<Path> jars, final String name) throws IOException {
        Files.createDirectories(dir);
        for (final Path jar : jars) {
            Files.copy(jar, dir.resolve(jar.getFileName()));
            try (FileSystem fs = FileSystems.newFileSystem(jar)) {
                final Path descriptor = fs.getPath("META-INF", "es-plugins", name, DESCRIPTOR);
                if (Files.exists(descriptor)) {
                    Files.copy(descriptor, dir.resolve(DESCRIPTOR));
                }
            }
        }
    }
}
