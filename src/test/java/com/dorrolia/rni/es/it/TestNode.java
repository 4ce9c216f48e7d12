package com.dorrolia.rni.es.it;

import com.dorrolia.shaded.com.fasterxml.jackson.databind.JsonNode;
import com.dorrolia.shaded.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * An Elasticsearch node with the plug-in zip from target/ installed, started for integration tests
 * through stubs/es-host/start-node on free loopback ports. Its output goes to
 * target/it-nodes/node-PORT/node.log; {@link #close()} stops it.
 */
public final class TestNode implements AutoCloseable {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Duration START_TIMEOUT = Duration.ofMinutes(3);

    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final Process process;
    private final Path log;
    private final String base;

    /**
     * A response's status code and body.
     */
    public record Response(int status, String body) {
        public JsonNode json() throws IOException {
            return MAPPER.readTree(body);
        }
    }

    /**
     * Starts a node and waits until it answers HTTP.
     *
     * @param args {@code -Dname=value} JVM properties and {@code -Ename=value} node settings; a
     *             setting given here overrides the ports and home chosen here.
     */
    public TestNode(final String... args) throws IOException, InterruptedException {
        final int httpPort;
        final int transportPort;
        // Both sockets stay open until both ports are taken, so the two differ.
        try (ServerSocket a = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             ServerSocket b = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            httpPort = a.getLocalPort();
            transportPort = b.getLocalPort();
        }
        final Path dir = Files.createDirectories(Path.of("target", "it-nodes", "node-" + httpPort)).toAbsolutePath();
        log = dir.resolve("node.log");
        final List<String> command = new ArrayList<>(List.of(Path.of("stubs", "es-host", "start-node").toAbsolutePath().toString(),
                "-Ehttp.port=" + httpPort, "-Etransport.port=" + transportPort, "-Epath.home=" + dir.resolve("home")));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        base = "http://127.0.0.1:" + httpPort;
        try {
            awaitHttp();
        } catch (IOException | InterruptedException | RuntimeException e) {
            close();
            throw e;
        }
    }

    private void awaitHttp() throws IOException, InterruptedException {
        final long deadline = System.nanoTime() + START_TIMEOUT.toNanos();
        while (System.nanoTime() < deadline) {
            if (!process.isAlive()) {
                throw new IllegalStateException("node exited with " + process.exitValue() + ":\n" + logTail());
            }
            try {
                if (request("GET", "/_cluster/health", null).status() == 200) {
                    return;
                }
            } catch (IOException notYet) {
                // Not listening yet.
            }
            Thread.sleep(250);
        }
        throw new IllegalStateException("node did not answer HTTP within " + START_TIMEOUT + ":\n" + logTail());
    }

    private String logTail() throws IOException {
        final List<String> lines = Files.readAllLines(log);
        return String.join("\n", lines.subList(Math.max(0, lines.size() - 40), lines.size()));
    }

    /**
     * Sends a request to the node.
     *
     * @param jsonBody the JSON body, or null for none.
     */
    public Response request(final String method, final String path, final String jsonBody) throws IOException, InterruptedException {
        final HttpRequest request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, jsonBody == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(jsonBody))
                .header("Content-Type", "application/json")
                .timeout(Duration.ofMinutes(1))
                .build();
        final HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body());
    }

    /**
     * Stops the node (SIGTERM, then SIGKILL after 30 seconds) and any process it started.
     */
    @Override
    public void close() throws InterruptedException {
        process.descendants().forEach(ProcessHandle::destroy);
        process.destroy();
        if (!process.waitFor(30, TimeUnit.SECONDS)) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly().waitFor();
        }
    }
}
