/*
 * Assembles a support report for a game instance and writes it to disk for manual sharing. build
 * gathers system, JVM, launcher-config, repair-plan, media and installed-jar facts, plus filtered
 * tail excerpts of logs and the newest crash report. Every free-text value passes through scrub,
 * which drops lines naming credentials and masks paths, addresses, identifiers, emails and
 * token-like strings. write turns a Report into a zip of three entries plus a plain-text twin,
 * re-scrubbing every JSON string on the way.
 */
package com.renvovia.nightshiftcare.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds scrubbed diagnostics and never uploads automatically.
 */
public final class SupportExporter {
    /**
     * Any match here causes scrub to discard the whole line, not just the matched part.
     */
    private static final Pattern SENSITIVE = Pattern.compile("(?i)(access.?token|refresh.?token|id.?token|client.?secret|password|passwd|authorization|bearer\\s|session.?id|--uuid|--username|--clientId|--xuid|cookie|api.?key|(?:^|[\\s?&])token\\s*[:=])");
    /**
     * Lines matching this are dropped by readDiagnostics even when they also match DIAGNOSTIC.
     */
    private static final Pattern CHAT = Pattern.compile("(?i)(\\[CHAT\\]|\\[System\\]|chat packet|chat message|systemchat|signedchat|Server thread/INFO|logged in with entity|Setting user:|whisper|<[^>]{1,32}>\\s)");
    /** Keeps rendering/GL and JVM facts while omitting ordinary gameplay output. */
    private static final Pattern DIAGNOSTIC = Pattern.compile("(?i)(\\b(ERROR|WARN|FATAL)\\b|Exception|Caused by:|^\\s*at |Mod File:|Failure message:|Mod Version:|Mod ID:|OpenGL|GL_VERSION|GL_VENDOR|GL_RENDERER|Java Version:|JVM Flags:|Operating System:|OutOfMemory|Downloading|Download failed|Connection reset|Timed out|fieldSize|Mixin|missing dependency|ModLauncher|Loading target|Forge Mod Loader|Minecraft Version:)");
    /**
     * facts keeps insertion order from build, so report.json lists keys in the order they were
     * added.
     */
    public record Report(String summary, String diagnostics, Map<String, Object> facts) {}

    public static String scrub(String value, Path rootPath) {
        // This check runs on the raw text, before any masking, so keywords are seen as they were
        // written.
        if (SENSITIVE.matcher(value).find()) return "[Sensitive diagnostic line omitted]";
        // The instance root is replaced before the home directory, so an instance under home
        // becomes "<instance>" rather than "<home>/...".
        String text = value.replace(rootPath.toAbsolutePath().normalize().toString(), "<instance>");
        String home = System.getProperty("user.home", "");
        if (!home.isEmpty()) text = text.replace(home, "<home>");
        text = text.replaceAll("(?i)[a-z][a-z0-9+.-]*://[^\\s\\\"<>]+", "<url>");
        // Dashed UUIDs go first; the 32-hex rule below then catches undashed identifiers.
        text = text.replaceAll("(?i)\\b[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\b", "<uuid>");
        text = text.replaceAll("(?i)\\b[0-9a-f]{32}\\b", "<id>");
        text = text.replaceAll("\\b(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d+)?\\b", "<address>");
        // This matches any run with two or more colons between up-to-four hex groups, covering
        // compressed forms such as "::1", except a plain hh:mm:ss timestamp.
        text = text.replaceAll("(?i)(?<![a-z0-9])(?!\\d{1,2}:\\d{2}:\\d{2}(?![a-z0-9:]))(?:[0-9a-f]{0,4}:){2,}[0-9a-f]{0,4}(?![a-z0-9])", "<address>");
        // Masks the user folder name under a Windows profile path, e.g. "C:\Users\name\x" becomes
        // "<home>\x".
        text = text.replaceAll("(?i)(?:[a-z]:\\\\(?:Users|Documents and Settings)\\\\)[^\\\\\\s]+", "<home>");
        text = text.replaceAll("/(?:Users|home)/[^/\\s]+", "<home>");
        text = text.replaceAll("(?i)\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}\\b", "<email>");
        // Targets three dot-joined segments of at least 20, 20 and 10 URL-safe characters, a shape
        // used by signed bearer tokens.
        text = text.replaceAll("[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{20,}\\.[A-Za-z0-9_-]{10,}", "<token>");
        // A 5000-character result keeps its first 4096 characters followed by " [truncated]".
        return text.length() > 4096 ? text.substring(0, 4096) + " [truncated]" : text;
    }

    /**
     * Read-only: nothing is written here, so the Report can be shown to the user before write is
     * called.
     */
    public static Report build(Path instance, CareManifest manifest, Map<String, String> nativeFacts) throws IOException {
        Path root = SafeFiles.root(instance);
        Map<String, Object> facts = new LinkedHashMap<>();
        facts.put("schema", 1);
        facts.put("release", manifest.release());
        facts.put("expectedMinecraft", manifest.minecraft());
        facts.put("expectedForge", manifest.forge());
        facts.put("generatedUtc", Instant.now().toString());
        // A missing property is recorded as "unknown" rather than omitted.
        for (String key : List.of("os.name", "os.version", "os.arch", "java.version", "java.vendor", "sun.arch.data.model")) facts.put(key, scrub(System.getProperty(key, "unknown"), root));
        facts.put("collectorHeapLimitBytes", Runtime.getRuntime().maxMemory());
        facts.put("usableDiskBytes", Files.getFileStore(root).getUsableSpace());
        // The extended bean exists only on JVMs exposing com.sun.management; elsewhere both memory
        // keys are simply absent.
        if (ManagementFactory.getOperatingSystemMXBean()
                instanceof OperatingSystemMXBean os) {
            facts.put("physicalMemoryBytes", os.getTotalMemorySize());
            facts.put("freePhysicalMemoryBytes", os.getFreeMemorySize());
        }
        // The collector JVM's own heap flags, distinct from
        // nativeClient.minecraftHeapLimitBytes reported by the native collector.
        facts.put("collectorJvmMemoryFlags",
                ManagementFactory.getRuntimeMXBean().getInputArguments()
                        .stream()
                        .filter(argument -> argument.matches("-Xm[xs][0-9]+[kKmMgG]?"))
                        .toList());
        // Only these allowlisted keys are copied from the native collector, each scrubbed; absent
        // keys are skipped rather than stored as empty.
        Map<String, String> nativeSafe = new LinkedHashMap<>();
        for (String key : List.of("renderer", "graphicsVendor", "graphicsVersion", "minecraftHeapLimitBytes", "launcher", "loadedMinecraft", "loadedForge")) {
            if (nativeFacts.containsKey(key)) nativeSafe.put(key, scrub(nativeFacts.get(key), root));
        }
        facts.put("nativeClient", nativeSafe);
        // Prism's launcher-side memory and Java settings from the instance.cfg beside the instance root.
        var prismCfg = root.getParent().resolve("instance.cfg");
        // Only a regular, non-linked file under 131072 bytes is read; otherwise the
        // prismMemorySettings key is omitted entirely.
        if (Files.isRegularFile(prismCfg, LinkOption.NOFOLLOW_LINKS)
                && !Files.isSymbolicLink(prismCfg)
                && Files.size(prismCfg) < 128 * 1024) {
            Map<String, String> prismFacts = new LinkedHashMap<>();
            for (String line : Files.readAllLines(prismCfg, StandardCharsets.UTF_8)) {
                // The key ends at the first '=', so "A=b=c" yields key "A" and value "b=c".
                int equals = line.indexOf('=');
                // Skips lines with no '=' and lines starting with '=' (empty key).
                if (equals <= 0) continue;
                String key = line.substring(0, equals);
                // Only these four keys are kept; a repeated key keeps its last value.
                if (!Set.of("MaxMemAlloc", "MinMemAlloc", "OverrideMemory",
                        "OverrideJavaLocation").contains(key)) continue;
                prismFacts.put(key, scrub(line.substring(equals + 1), root));
            }
            facts.put("prismMemorySettings", prismFacts);
        }
        // The same plan feeds the facts here and the counts in the summary.
        RepairEngine.Plan plan = new RepairEngine(root, manifest).inspect();
        facts.put("findings", plan.findings());
        facts.put("repairFileCount", plan.actions().size());
        facts.put("repairDownloadBytes", plan.downloadBytes());
        facts.put("mediaBundles", new MediaStore(root).inspect(manifest.media()));
        List<Object> mods = new ArrayList<>();
        Path modsRoot = SafeFiles.resolve(root, "mods");
        if (Files.isDirectory(modsRoot)) try (Stream<Path> stream = Files.list(modsRoot)) {
            // Taking 2001 entries is enough to detect more than 2000 jars without collecting the
            // full listing.
            List<Path> files = stream.filter(p -> p.getFileName().toString().endsWith(".jar")).sorted().limit(2001).toList();
            if (files.size() > 2000) throw new IOException("Too many mod files for support export");
            for (Path jar : files) {
                SafeFiles.resolve(root, "mods/" + jar.getFileName());
                // Symbolic links and directories ending in ".jar" are skipped, not followed.
                if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS)) continue;
                Map<String, Object> value = new LinkedHashMap<>();
                value.put("file", scrub(jar.getFileName().toString(), root));
                value.put("bytes", Files.size(jar));
                value.put("sha256", SafeFiles.hash(jar));
                // A jar whose ids cannot be read is still listed with its size and hash, marked
                // unreadable.
                try {
                    value.put("modIds", JarInspector.ids(jar));
                } catch (IOException e) {
                    value.put("jarStatus", "unreadable");
                }
                mods.add(value);
            }
        }
        facts.put("actualMods", mods);
        StringBuilder diagnostics = new StringBuilder();
        // Both logs append to one shared builder, so the 512 KiB cap in readDiagnostics spans all
        // sources together.
        for (String log : List.of("logs/latest.log", "logs/debug.log")) {
            Path path = SafeFiles.resolve(root, log);
            if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) readDiagnostics(path, log, root, diagnostics);
        }
        Path crashes = SafeFiles.resolve(root, "crash-reports");
        if (Files.isDirectory(crashes, LinkOption.NOFOLLOW_LINKS)) try (Stream<Path> stream = Files.list(crashes)) {
            // Sorting names in descending order and keeping one selects the lexicographically
            // greatest crash report file name.
            List<Path> files = stream.filter(p -> p.getFileName().toString().endsWith(".txt") && Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(p)).sorted(Comparator.comparing((Path p) -> p.getFileName().toString(), Comparator.reverseOrder())).limit(1).toList();
            for (Path crash : files) readDiagnostics(crash, "latest crash report", root, diagnostics);
        }
        // The unknown-extra count counts only findings whose status is exactly "unknown-extra".
        String summary = "Nightshift support report — " + manifest.release() + "\n"
                + plan.actions().size() + " repairable files; "
                + plan.findings().stream().filter(v -> v.status().equals("unknown-extra")).count() + " unknown extra mods.\n"
                + "Collector Java " + System.getProperty("java.version") + "; "
                + System.getProperty("os.name") + " " + System.getProperty("os.arch") + ".\n"
                + "Review report.json and diagnostic.log before sharing. No automatic upload.\n"
                + "Accounts, credentials, saves, screenshots, server lists and chat are excluded. Diagnostic text is filtered and scrubbed; review it for anything personal.\n";
        return new Report(summary, diagnostics.toString(), facts);
    }

    /**
     * Appends only the final 2 MiB of the file, keeping lines that look diagnostic and are not
     * chat, each scrubbed.
     */
    private static void readDiagnostics(Path path, String label, Path root, StringBuilder diagnostics) throws IOException {
        diagnostics.append("\n--- ").append(label).append(" (filtered) ---\n");
        int max = 2 * 1024 * 1024;
        // For a 3 MiB file, skip is 3145728 - 2097152 = 1048576, so only the last 2 MiB are read.
        long skip = Math.max(0, Files.size(path) - max);
        try (InputStream in = Files.newInputStream(path)) {
            in.skipNBytes(skip);
            // Decoding after skipping may split a multi-byte character at the start; only the
            // first line is affected, and it is dropped below.
            String[] lines = new String(in.readNBytes(max), StandardCharsets.UTF_8).split("\\R");
            // After skipping, the first line is likely partial.
            for (int i = skip > 0 ? 1 : 0; i < lines.length; i++) {
                String line = lines[i];
                if (CHAT.matcher(line).find() || !DIAGNOSTIC.matcher(line).find()) continue;
                diagnostics.append(scrub(line, root)).append('\n');
                // Once the total exceeds 524288 characters it is cut back to exactly that length,
                // marked, and this file stops being read.
                if (diagnostics.length() > 512 * 1024) {
                    diagnostics.setLength(512 * 1024);
                    diagnostics.append("\n[Diagnostic limit reached]\n");
                    return;
                }
            }
        }
    }

    /**
     * Writes into nightshift/support under the root and returns the zip path; a text copy with the
     * same base name is written beside it.
     */
    public static Path write(Path instance, Report report) throws IOException {
        Path root = SafeFiles.root(instance);
        Path directory = SafeFiles.resolve(root, "nightshift/support");
        Files.createDirectories(directory);
        // Colons are replaced because Windows forbids them in file names; the eight UUID
        // characters keep two exports in the same instant apart.
        String name = "nightshift-support-" + Instant.now().toString().replace(':', '-') + "-" + UUID.randomUUID().toString().substring(0, 8);
        Path archive = SafeFiles.resolve(directory, name + ".zip");
        // Facts from helpers such as findings and media bundles were not scrubbed in build, so
        // every string in the tree is scrubbed here.
        String reportJson = SafeFiles.JSON.toJson(sanitize(SafeFiles.JSON.toJsonTree(report.facts()), root));
        // CREATE_NEW makes the call fail rather than overwrite an existing archive.
        try (var output = new ZipOutputStream(Files.newOutputStream(archive, StandardOpenOption.CREATE_NEW))) {
            // Map.of has no defined iteration order, so the order of entries inside the zip is not
            // fixed.
            for (Map.Entry<String, String> entry : Map.of("README.txt", report.summary(), "report.json", reportJson, "diagnostic.log", report.diagnostics()).entrySet()) {
                output.putNextEntry(new ZipEntry(entry.getKey()));
                output.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                output.closeEntry();
            }
        }
        // The text copy holds the same summary, JSON and diagnostics for people who cannot open a
        // zip.
        SafeFiles.atomic(SafeFiles.resolve(directory, name + ".txt"), (report.summary() + "\n" + reportJson + "\n" + report.diagnostics()).getBytes(StandardCharsets.UTF_8));
        return archive;
    }

    /**
     * Rebuilds the JSON tree recursively, scrubbing only string primitives; numbers, booleans and
     * nulls pass through unchanged.
     */
    private static JsonElement sanitize(JsonElement value, Path root) {
        if (value.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) object.add(entry.getKey(), sanitize(entry.getValue(), root));
            return object;
        }
        if (value.isJsonArray()) {
            JsonArray array = new JsonArray();
            for (JsonElement item : value.getAsJsonArray()) array.add(sanitize(item, root));
            return array;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) return new JsonPrimitive(scrub(value.getAsString(), root));
        return value;
    }

    /**
     * Private constructor: the class exposes only static methods.
     */
    private SupportExporter() {}
}
