package com.renvovia.nightshiftcare.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A Prism instance in a temporary folder and an HTTP server on 127.0.0.1 that serves release files. */
public final class Fixture implements AutoCloseable {
    public final Path data;
    public final Path game;
    public final Map<String, byte[]> served = new ConcurrentHashMap<>();
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();
    private final HttpServer server;

    public Fixture(Path temporary) throws IOException {
        // Uses the real path, so game agrees with a folder that code resolves with toRealPath, as
        // realDirectory does.
        data = temporary.toRealPath();
        game = data.resolve("instances/pack/.minecraft");
        Files.createDirectories(game.resolve("nightshift"));
        // Placed beside .minecraft, where PrismMemoryRepair.config looks for it.
        Files.writeString(game.resolveSibling("instance.cfg"), "[General]\nMaxMemAlloc=8192\n");
        Files.writeString(game.resolveSibling("mmc-pack.json"), "{\"components\":[{\"uid\":\"net.minecraft\",\"version\":\"1.20.1\"},"
                + "{\"uid\":\"net.minecraftforge\",\"version\":\"47.2.0\"}]}");
        // Port 0 lets the system pick a free port, and url() reads it back from the server
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath();
            // Counted before the lookup, so requests that get 404 are counted too.
            requests.merge(name, 1, Integer::sum);
            byte[] body = served.get(name);
            // A length of -1 sends no body, which suits the 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** A manifest entry for bytes that the server serves under name. */
    public JsonObject entry(String path, byte[] bytes, String... modIds) {
        // The key is "/" plus the manifest path, which is exactly the request path of url(path).
        served.put("/" + path, bytes);
        JsonObject entry = new JsonObject();
        entry.addProperty("path", path);
        entry.addProperty("sha256", sha256(bytes));
        entry.addProperty("size", bytes.length);
        JsonArray ids = new JsonArray();
        for (String id : modIds) ids.add(id);
        // modIds is always written and is an empty array when no id is given.
        entry.add("modIds", ids);
        JsonArray urls = new JsonArray();
        urls.add(url(path));
        entry.add("urls", urls);
        return entry;
    }

    /**
     * No media key is written, so parse gives an empty media list. The tool path matches
     * PrismMemoryRepair.TOOL.
     */
    public static JsonObject manifest(String release, JsonObject... files) {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("schema", 1);
        manifest.addProperty("release", release);
        manifest.addProperty("minecraft", "1.20.1");
        manifest.addProperty("forge", "47.2.0");
        manifest.addProperty("tool", "nightshift/nightshift-care-tools-1.0.0.jar");
        JsonArray array = new JsonArray();
        for (JsonObject file : files) array.add(file);
        manifest.add("files", array);
        return manifest;
    }

    /** A mod jar whose META-INF/mods.toml declares modId. */
    public static byte[] jar(String modId) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/mods.toml"));
            // A minimal mods.toml with one [[mods]] table, from which JarInspector reads the
            // string modId.
            zip.write(("modLoader=\"javafml\"\n[[mods]]\nmodId=\"" + modId + "\"\nversion=\"1\"\n").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    public static String sha256(byte[] bytes) {
        try {
            // Lower-case hex from HexFormat.of(), the same form the manifest's hash rule requires.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception ex) {
            // Every Java platform must provide SHA-256, so reaching here means the test setup
            // itself failed.
            throw new AssertionError(ex);
        }
    }

    public void write(String path, byte[] bytes) throws IOException {
        // Creates missing parent folders and overwrites an existing file, so setup can replace
        // files freely.
        Files.createDirectories(game.resolve(path).getParent());
        Files.write(game.resolve(path), bytes);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }
}
