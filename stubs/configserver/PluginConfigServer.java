// Replacement for the dynamic-plugin config server (not to be had): a small HTTP server on this
// machine (127.0.0.1, a free port). POST /api/plugin/config/v4/ answers
// {"message":"success","data":{"flutter":[...]}} with an entry per package it holds; GET /packages/FILE
// serves a package zip (manifest.json at its root, and the plugin's app.dill). DynamicArt's
// Config.configServer points the config query here.
package configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfigServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();
    private final JSONArray entries = new JSONArray();
    private final AtomicInteger queries = new AtomicInteger();
    private volatile long packageDelayMillis;

    public PluginConfigServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/plugin/config/v4/", this::answerConfig);
        server.createContext("/packages/", this::answerPackage);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many config queries arrived. */
    public int queries() {
        return queries.get();
    }

    /** Packages are served this much later (ms). */
    public void setPackageDelay(long millis) {
        packageDelayMillis = millis;
    }

    /** The URL of a package file (NAME_VERSION.zip), held or not. */
    public String packageUrl(String name, int version) {
        return baseUrl() + "/packages/" + name + "_" + version + ".zip";
    }

    /**
     * Holds a package of plugin name/id/version whose manifest allows app versions minApp..maxApp,
     * offered in the config to host versions minHost..maxHost.
     */
    public synchronized void addPackage(String name, int id, int version, int minApp, int maxApp, int minHost,
            int maxHost) throws IOException, JSONException {
        JSONObject manifest = new JSONObject().put("pluginId", id).put("pluginName", name).put("packageName", name)
                .put("pluginVersion", version).put("version", "1.0." + version)
                .put("minAppVersion", minApp).put("maxAppVersion", maxApp);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("app.dill"));
            out.write(("kernel of " + name + " " + version).getBytes(StandardCharsets.UTF_8));
        }
        byte[] bytes = zip.toByteArray();
        packages.put(name + "_" + version + ".zip", bytes);
        entries.put(new JSONObject().put("id", id).put("name", name).put("version", version).put("md5", md5(bytes))
                .put("url", packageUrl(name, version)).put("min_host_version", minHost).put("max_host_version", maxHost));
    }

    private static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answerConfig(HttpExchange exchange) throws IOException {
        queries.incrementAndGet();
        exchange.getRequestBody().readAllBytes();
        String body;
        synchronized (this) {
            try {
                body = new JSONObject().put("message", "success")
                        .put("data", new JSONObject().put("flutter", entries)).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void answerPackage(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] bytes = packages.get(path.substring(path.lastIndexOf('/') + 1));
        try {
            Thread.sleep(packageDelayMillis);
        } catch (InterruptedException ignored) {
        }
        if (bytes == null) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
