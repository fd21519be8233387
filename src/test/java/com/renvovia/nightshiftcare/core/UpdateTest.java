/*
 * Tests the update path on a game folder that has release 1.0.0 installed and an offer for 2.0.0
 * staged, with the offer written both into the game folder and into a control file under the test
 * class location. The release 2.0.0 manifest is only served by URL, and a copy of /bin/true stands
 * as the Prism executable. Each test that calls run first writes restart.json through
 * prismRequest. The tests then check that a request outside Prism is manual, that relaunch builds
 * the Prism command and refuses changed state, and that run either installs 2.0.0 or changes
 * nothing.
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
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The restart request, the Prism relaunch and the staged update of release 1.0.0 to 2.0.0. */
class UpdateTest {
    @TempDir Path temporary;
    Fixture fixture;
    /**
     * control is outside the temporary folder and shared by every test, so stop deletes it; prism
     * is the file whose hash relaunch compares.
     */
    Path control, prism;
    byte[] alpha2, manifest2;

    @BeforeEach
    void releaseOneWithStagedReleaseTwo() throws Exception {
        fixture = new Fixture(temporary);
        byte[] marker1 = "{\"version\":\"1.0.0\"}".getBytes(StandardCharsets.UTF_8);
        byte[] alpha1 = Fixture.jar("alpha");
        fixture.write("config/nightshift-pack.json", marker1);
        fixture.write("mods/alpha-1.jar", alpha1);
        fixture.write("nightshift/pack-care.json", Fixture.manifest("1.0.0", fixture.entry("config/nightshift-pack.json", marker1),
                fixture.entry("mods/alpha-1.jar", alpha1, "alpha")).toString().getBytes(StandardCharsets.UTF_8));
        // ISO-8859-1 maps each byte to one char and back, so the jar bytes survive unchanged and
        // one extra byte is appended, giving a jar with the same "alpha" name but a different
        // hash.
        alpha2 = (new String(Fixture.jar("alpha"), StandardCharsets.ISO_8859_1) + "2").getBytes(StandardCharsets.ISO_8859_1);
        // manifest2 is never written into the game folder, so run can only get it from the URL
        // that the offer names.
        manifest2 = Fixture.manifest("2.0.0", fixture.entry("config/nightshift-pack.json", "{\"version\":\"2.0.0\"}".getBytes(StandardCharsets.UTF_8)),
                fixture.entry("mods/alpha-2.jar", alpha2, "alpha")).toString().getBytes(StandardCharsets.UTF_8);
        fixture.served.put("/pack-care-2.json", manifest2);
        // Must follow the manifest2 assignment, because offer hashes and measures manifest2.
        fixture.write("nightshift/updates/offer.json", offer(Instant.now().plusSeconds(3600)));
        // Drops the first character of UpdateOffer.CONTROL before resolving it against the
        // directory the test classes load from.
        control = Path.of(UpdateTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .resolve(UpdateOffer.CONTROL.substring(1));
        Files.createDirectories(control.getParent());
        Files.write(control, offer(Instant.now().plusSeconds(3600)));
        prism = fixture.data.resolve("bin/prismlauncher");
        Files.createDirectories(prism.getParent());
        Files.copy(Path.of("/bin/true"), prism);
    }

    @AfterEach
    void stop() throws IOException {
        fixture.close();
        Files.deleteIfExists(control);
    }

    /**
     * notBefore is one day before notAfter. For notAfter = now + 2 days, notBefore is now + 1 day,
     * still in the future; for notAfter = now - 1 s the window has already closed.
     */
    byte[] offer(Instant notAfter) {
        JsonObject offer = new JsonObject();
        offer.addProperty("schema", 1);
        offer.addProperty("release", "2.0.0");
        offer.addProperty("manifestSha256", Fixture.sha256(manifest2));
        offer.addProperty("manifestSize", manifest2.length);
        offer.add("manifestUrls", SafeFiles.JSON.toJsonTree(List.of(fixture.url("pack-care-2.json"))));
        offer.addProperty("notBefore", notAfter.minus(Duration.ofDays(1)).toString());
        offer.addProperty("notAfter", notAfter.toString());
        return offer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A request as the game writes it under Prism, for a game process that has already exited. */
    JsonObject prismRequest(Instant created) throws Exception {
        // The pid belongs to a process that has already exited, as the game has closed by the time
        // the update runs.
        Process game = new ProcessBuilder("true").start();
        game.waitFor();
        JsonObject request = new JsonObject();
        request.addProperty("schema", 1);
        request.addProperty("pid", game.pid());
        request.addProperty("started", Instant.now().toString());
        request.addProperty("created", created.toString());
        request.addProperty("launcher", "prism");
        request.addProperty("executable", prism.toString());
        request.addProperty("executableSha256", SafeFiles.hash(prism));
        request.addProperty("instance", "pack");
        request.addProperty("dataRoot", fixture.data.toString());
        SafeFiles.json(fixture.game.resolve("nightshift/updates/restart.json"), request);
        return request;
    }

    @Test
    void requestWithoutPrismAncestorIsManual() throws IOException {
        // The test JVM has no Prism ancestor, so the request records manual, the current pid and
        // no executable.
        JsonObject request = UpdateRunner.request(fixture.game);
        assertEquals("manual", request.get("launcher").getAsString());
        assertEquals(ProcessHandle.current().pid(), request.get("pid").getAsLong());
        assertFalse(request.has("executable"));
    }

    @Test
    void relaunchRefusesChangedPrismOrMovedInstance() throws Exception {
        JsonObject request = prismRequest(Instant.now());
        assertEquals(List.of(prism.toString(), "--dir", fixture.data.toString(), "--launch", "pack"),
                UpdateRunner.relaunch(fixture.game, request));
        // One appended byte changes the hash that the request recorded.
        Files.write(prism, new byte[] {0}, StandardOpenOption.APPEND);
        assertEquals("Prism executable changed. Reopen the launcher manually.",
                assertThrows(IOException.class, () -> UpdateRunner.relaunch(fixture.game, request)).getMessage());
        // Records the new hash, so the next refusal can only come from the moved instance while
        // dataRoot still names the old place.
        request.addProperty("executableSha256", SafeFiles.hash(prism));
        Path moved = Files.move(fixture.game.getParent(), fixture.game.getParent().resolveSibling("moved"));
        assertThrows(IOException.class, () -> UpdateRunner.relaunch(moved.resolve(".minecraft"), request));
    }

    @Test
    void updateInstallsStagedReleaseThenRelaunchesPrism() throws Exception {
        prismRequest(Instant.now());
        UpdateRunner.run(fixture.game, true);
        assertArrayEquals(alpha2, Files.readAllBytes(fixture.game.resolve("mods/alpha-2.jar")));
        assertFalse(Files.exists(fixture.game.resolve("mods/alpha-1.jar")));
        assertArrayEquals(manifest2, Files.readAllBytes(fixture.game.resolve("nightshift/pack-care.json")));
        assertEquals("{\"version\":\"2.0.0\"}", Files.readString(fixture.game.resolve("config/nightshift-pack.json")));
        // The result names a journal folder relative to the game folder, which must hold
        // journal.json.
        JsonObject result = SafeFiles.object(fixture.game.resolve("nightshift/updates/LAST-RESULT.json"));
        assertEquals("installed", result.get("status").getAsString());
        assertEquals("2.0.0", result.get("release").getAsString());
        assertTrue(Files.isRegularFile(fixture.game.resolve(result.get("journal").getAsString()).resolve("journal.json")));
    }

    @Test
    void expiredRequestOrInactiveOfferChangesNothing() throws Exception {
        // Ten minutes old is past the accepted age for a restart request.
        prismRequest(Instant.now().minusSeconds(600));
        assertEquals("Restart request expired",
                assertThrows(IOException.class, () -> UpdateRunner.run(fixture.game, true)).getMessage());
        // A fresh request, so the failures that follow come from the control offer alone, even
        // though the game folder's offer.json is still valid.
        prismRequest(Instant.now());
        Files.write(control, offer(Instant.now().minusSeconds(1)));
        assertThrows(IOException.class, () -> UpdateRunner.run(fixture.game, true));
        // Expires in two days but only becomes active in one, so it is not active yet.
        Files.write(control, offer(Instant.now().plus(Duration.ofDays(2))));
        assertEquals("The staged update is no longer active. Reopen your launcher to check again.",
                assertThrows(IOException.class, () -> UpdateRunner.run(fixture.game, true)).getMessage());
        // After all three refusals release 1.0.0 is still in place and no result was recorded.
        assertTrue(Files.exists(fixture.game.resolve("mods/alpha-1.jar")));
        assertFalse(Files.exists(fixture.game.resolve("mods/alpha-2.jar")));
        assertFalse(Files.exists(fixture.game.resolve("nightshift/updates/LAST-RESULT.json")));
    }
}
