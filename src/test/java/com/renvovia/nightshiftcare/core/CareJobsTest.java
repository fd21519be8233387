/*
 * Runs check, repair, rollback, recovery and support against one damaged game folder, then tests
 * manifest, download and jar errors on their own. Before each test, Fixture builds a folder with a
 * release 2.0.0 manifest of four entries and serves each entry's bytes. The folder on disk holds
 * alpha intact, beta missing, pack.toml damaged and user.cfg changed. It also holds three extra
 * jars: beta-old.jar declaring the managed id beta, other.jar with an unknown id, and broken.jar,
 * which is not a zip. Each test gets a fresh folder, and the server stops after it.
 */
package com.renvovia.nightshiftcare.core;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** check, repair, rollback and support on one damaged game folder, and the errors they rest on. */
class CareJobsTest {
    @TempDir Path temporary;
    Fixture fixture;
    byte[] alpha, beta, settings, userSettings;

    @BeforeEach
    void damagedGame() throws IOException {
        fixture = new Fixture(temporary);
        alpha = Fixture.jar("alpha");
        beta = Fixture.jar("beta");
        settings = "release=2\n".getBytes(StandardCharsets.UTF_8);
        userSettings = "volume=5\n".getBytes(StandardCharsets.UTF_8);
        JsonObject preserved = fixture.entry("config/user.cfg", userSettings);
        preserved.addProperty("preserveModified", true);
        JsonObject manifest = Fixture.manifest("2.0.0", fixture.entry("mods/alpha.jar", alpha, "alpha"),
                fixture.entry("mods/beta.jar", beta, "beta"), fixture.entry("config/pack.toml", settings), preserved);
        fixture.write("nightshift/pack-care.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        fixture.write("mods/alpha.jar", alpha);
        fixture.write("config/pack.toml", "release=damaged\n".getBytes(StandardCharsets.UTF_8));
        fixture.write("config/user.cfg", "volume=9\n".getBytes(StandardCharsets.UTF_8));
        // This jar declares mod id beta, which the manifest gives to mods/beta.jar, so it is
        // reported as duplicate-managed-mod rather than unknown-extra.
        fixture.write("mods/beta-old.jar", Fixture.jar("beta"));
        fixture.write("mods/other.jar", Fixture.jar("other"));
        fixture.write("mods/broken.jar", "not a zip".getBytes(StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    RepairEngine engine() throws IOException {
        return new RepairEngine(fixture.game, CareManifest.parse(SafeFiles.object(fixture.game.resolve("nightshift/pack-care.json"))));
    }

    @Test
    void checkFindsEveryKindOfProblem() throws IOException {
        RepairEngine.Plan plan = engine().inspect();
        assertEquals(Map.of("mods/beta.jar", "missing", "config/pack.toml", "damaged-or-mismatched",
                        "config/user.cfg", "modified-setting", "mods/beta-old.jar", "duplicate-managed-mod",
                        "mods/broken.jar", "unknown-extra", "mods/other.jar", "unknown-extra"),
                plan.findings().stream().collect(java.util.stream.Collectors.toMap(
                        RepairEngine.Finding::path, RepairEngine.Finding::status)));
        // Only the missing beta.jar and the damaged pack.toml are fetched. The preserved user.cfg
        // and the duplicate jar add no download bytes.
        assertEquals(beta.length + settings.length, plan.downloadBytes());
        // The three actions match the three changes that the repair test checks: beta.jar written,
        // pack.toml replaced and beta-old.jar gone.
        assertEquals(3, plan.actions().size());
    }

    @Test
    void repairRestoresExactFilesAndRollbackPutsEveryFileBack() throws Exception {
        RepairEngine engine = engine();
        Path journal = engine.apply(engine.inspect(), progress -> {});
        assertArrayEquals(beta, Files.readAllBytes(fixture.game.resolve("mods/beta.jar")));
        assertArrayEquals(settings, Files.readAllBytes(fixture.game.resolve("config/pack.toml")));
        assertFalse(Files.exists(fixture.game.resolve("mods/beta-old.jar")));
        assertEquals("volume=9\n", Files.readString(fixture.game.resolve("config/user.cfg")));
        // Unknown extras are reported but kept, even one that is not a zip.
        assertTrue(Files.exists(fixture.game.resolve("mods/broken.jar")));
        // A second inspect after the repair finds nothing left to do.
        assertEquals(List.of(), engine.inspect().actions());

        // Rollback undoes all three changes, so a fresh inspect plans the same three actions
        // again.
        RepairEngine.rollback(fixture.game, journal);
        assertFalse(Files.exists(fixture.game.resolve("mods/beta.jar")));
        assertEquals("release=damaged\n", Files.readString(fixture.game.resolve("config/pack.toml")));
        assertTrue(Files.exists(fixture.game.resolve("mods/beta-old.jar")));
        assertEquals(3, engine.inspect().actions().size());
    }

    @Test
    void recoverClosedRollsBackAPendingJournal() throws Exception {
        RepairEngine engine = engine();
        // apply returns the journal folder. Its journal.json reads complete after success, and the
        // test rewrites it to pending to stand for an interrupted repair.
        Path journal = engine.apply(engine.inspect(), progress -> {}).resolve("journal.json");
        Files.writeString(journal, Files.readString(journal).replace("\"complete\"", "\"pending\""));
        UpdateEngine.recoverClosed(fixture.game);
        assertFalse(Files.exists(fixture.game.resolve("mods/beta.jar")));
        assertEquals("rolled-back", SafeFiles.text(SafeFiles.object(journal), "status"));
    }

    @Test
    void supportWritesScrubbedZipAndReport() throws IOException {
        // The log holds an error line with the absolute game path, an info line and a token line.
        // The report must keep the error with the path shown as <instance>, drop the info line,
        // and replace the token line with a placeholder.
        fixture.write("logs/latest.log", ("[07:20:06] [main/ERROR] Failed to load " + fixture.game.resolve("mods/broken.jar")
                + "\n[main/INFO] player joined\n[main/WARN] accessToken=abc\n").getBytes(StandardCharsets.UTF_8));
        CareManifest manifest = CareManifest.parse(SafeFiles.object(fixture.game.resolve("nightshift/pack-care.json")));
        Path archive = SupportExporter.write(fixture.game, SupportExporter.build(fixture.game, manifest, Map.of()));
        assertTrue(archive.startsWith(fixture.game.resolve("nightshift/support")));
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            assertEquals(3, zip.size());
        }
        String text = Files.readString(archive.resolveSibling(archive.getFileName().toString().replace(".zip", ".txt")));
        // The expected text includes the exact pretty-printed indentation, so a change to the
        // report's JSON layout fails this check.
        assertTrue(text.contains("\"modIds\": [\n        \"other\""), text);
        assertTrue(text.contains("duplicate-managed-mod"));
        // The manifest has no media key, so the report lists no bundles.
        assertTrue(text.contains("\"mediaBundles\": []"));
        assertTrue(text.contains("[07:20:06] [main/ERROR] Failed to load <instance>/mods/broken.jar"), text);
        assertTrue(text.contains("[Sensitive diagnostic line omitted]"));
        assertFalse(text.contains("player joined") || text.contains(fixture.game.toString()));
    }

    @Test
    void badManifestsAreRefused() {
        // Five refusals: schema 2, files as an object, a path escaping with ../, an upper-case
        // hash, and no release. The replace calls work because Gson's toString writes compact JSON
        // with no spaces.
        for (String bad : List.of("{\"schema\":2}", Fixture.manifest("1").toString().replace("\"files\":[]", "\"files\":{}"),
                Fixture.manifest("1", entry("../escape", "a".repeat(64))).toString(),
                Fixture.manifest("1", entry("config/a", "A".repeat(64))).toString(),
                Fixture.manifest("1").toString().replace("\"release\":\"1\",", "")))
            assertThrows(IOException.class, () -> CareManifest.parse(com.google.gson.JsonParser.parseString(bad).getAsJsonObject()), bad);
    }

    /**
     * Has only path, hash and size, which is enough to reach the path and hash checks.
     */
    private static JsonObject entry(String path, String sha256) {
        JsonObject entry = new JsonObject();
        entry.addProperty("path", path);
        entry.addProperty("sha256", sha256);
        entry.addProperty("size", 1);
        return entry;
    }

    @Test
    void downloadsKeepOnlyExactBytesAndReuseTheCache() throws Exception {
        Path cache = fixture.game.resolve("nightshift/cache/test");
        Downloads downloads = new Downloads(progress -> {});
        // /wrong serves other bytes and /missing is not served, so it answers 404. Neither can
        // give the file, and the cache must be left empty, with no temporary files.
        fixture.served.put("/wrong", "other".getBytes(StandardCharsets.UTF_8));
        fixture.served.put("/right", beta);
        assertThrows(IOException.class, () -> downloads.fetch(cache, Fixture.sha256(beta), beta.length,
                List.of(fixture.url("wrong"), fixture.url("missing"))));
        try (var files = Files.list(cache)) {
            assertEquals(0, files.count());
        }
        // /wrong is tried first and passed over, then /right gives the exact bytes.
        Path file = downloads.fetch(cache, Fixture.sha256(beta), beta.length, List.of(fixture.url("wrong"), fixture.url("right")));
        assertArrayEquals(beta, Files.readAllBytes(file));
        downloads.fetch(cache, Fixture.sha256(beta), beta.length, List.of(fixture.url("right")));
        // The third fetch finds the cached file by size and hash, so /right was requested only
        // once.
        assertEquals(1, fixture.requests.get("/right"));
    }

    @Test
    void unreadableJarIsAnError() {
        // check only reports this file as unknown-extra, but reading its mod ids directly throws.
        assertThrows(IOException.class, () -> JarInspector.ids(fixture.game.resolve("mods/broken.jar")));
    }
}
