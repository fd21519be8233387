/*
 * Tests the prelaunch check on a migrated game folder holding release 2.0.0, beside an
 * instance.cfg whose [General] section enables OverrideCommands and runs careCommand before
 * launch. One test shows that the command splits into the expected java call once Prism has filled
 * in its variables. Another breaks the config, the loader metadata and the release marker one at a
 * time and expects a distinct refusal for each. The remaining tests check the exit codes of
 * CareTool.
 */
package com.renvovia.nightshiftloading;

import com.google.gson.JsonObject;
import com.renvovia.nightshiftcare.core.Fixture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** The prelaunch command on a Prism instance laid out as Prism lays it out. */
class PrelaunchTest {
    @TempDir Path temporary;
    Fixture fixture;

    @BeforeEach
    void migratedInstance() throws Exception {
        fixture = new Fixture(temporary);
        byte[] marker = "{\"version\":\"2.0.0\"}".getBytes(StandardCharsets.UTF_8);
        fixture.write("config/nightshift-pack.json", marker);
        JsonObject manifest = Fixture.manifest("2.0.0", fixture.entry("config/nightshift-pack.json", marker));
        fixture.write("nightshift/pack-care.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
        // CRLF line endings and a second OverrideCommands=false under [UI]; the passing test shows
        // that only the [General] value counts.
        Files.writeString(fixture.game.resolveSibling("instance.cfg"), "[General]\r\nOverrideCommands=true\r\nPreLaunchCommand="
                + PrismMemoryRepair.careCommand() + "\r\n[UI]\r\nOverrideCommands=false\r\n");
    }

    @AfterEach
    void stop() {
        fixture.close();
    }

    @Test
    void prelaunchPassesAMigratedInstance() throws Exception {
        assertEquals("2.0.0", CarePrelaunch.validate(fixture.game));
        assertEquals(0, CareTool.run("prelaunch", fixture.game.toString()));
    }

    @Test
    void careCommandSplitsIntoThePrelaunchCallOnceExpanded() throws Exception {
        // Prism replaces its variables in the text, then splits it at spaces outside quotes, as sh does here.
        String game = fixture.game.resolve("with space").toString();
        // The game path holds a space, so the command text must quote it for it to stay one word.
        String expanded = PrismMemoryRepair.careCommand().replace("$INST_JAVA", "/opt/java/bin/java").replace("$INST_MC_DIR", game);
        // printf prints each word that sh split off on its own line, making the split visible.
        Process split = new ProcessBuilder("sh", "-c", "printf '%s\\n' " + expanded).start();
        assertEquals(String.join("\n", "/opt/java/bin/java", "-jar", game + "/nightshift/nightshift-care-tools-1.0.0.jar",
                "prelaunch", game) + "\n", new String(split.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void prelaunchRefusesEachDisagreement() throws Exception {
        Path cfg = fixture.game.resolveSibling("instance.cfg");
        String good = Files.readString(cfg);
        Files.writeString(cfg, good.replace("OverrideCommands=true", "OverrideCommands=false"));
        assertRefused("This Prism instance has not completed the Nightshift Care prelaunch migration.");
        // Each file is restored before the next change, so each refusal has one cause.
        Files.writeString(cfg, good);

        Path mmc = fixture.game.resolveSibling("mmc-pack.json");
        String components = Files.readString(mmc);
        // Changing the loader version in Prism's component file makes it disagree with the Care
        // manifest.
        Files.writeString(mmc, components.replace("47.2.0", "47.1.0"));
        assertRefused("Prism loader and Nightshift Care metadata disagree.");
        Files.writeString(mmc, components);

        // The marker now says 2.0.1 while the manifest still says 2.0.0.
        fixture.write("config/nightshift-pack.json", "{\"version\":\"2.0.1\"}".getBytes(StandardCharsets.UTF_8));
        assertRefused("Nightshift release marker and Care manifest disagree.");
        // CareTool turns the same refusal into a nonzero exit code instead of an exception.
        assertNotEquals(0, CareTool.run("prelaunch", fixture.game.toString()));
        // A game folder that does not exist is refused with the same exception type.
        assertThrows(IllegalArgumentException.class, () -> CarePrelaunch.validate(fixture.game.resolve("missing")));
    }

    private void assertRefused(String message) {
        IllegalArgumentException refused = assertThrows(IllegalArgumentException.class, () -> CarePrelaunch.validate(fixture.game));
        // Every refusal ends with the RECOVERY text after one space.
        assertEquals(message + " " + CarePrelaunch.RECOVERY, refused.getMessage());
    }

    @Test
    void badArgumentsPrintUsageAndFail() {
        // No arguments, and each of these argument lists, gives exit code 2.
        assertEquals(2, CareTool.run());
        assertEquals(2, CareTool.run("check"));
        assertEquals(2, CareTool.run("update", "game", "--now"));
        assertEquals(2, CareTool.run("install", "game"));
    }
}
