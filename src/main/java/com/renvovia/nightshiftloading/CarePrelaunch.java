/*
 * Checks a Prism instance before launch by reading its Nightshift metadata under strict size and
 * link checks and cross-checking it against Prism's config and component list. validate runs the
 * checks in this order: config commands, the pack-care manifest, the release marker and its
 * managed hash, then the minecraft and forge versions from mmc-pack.json. On success it returns
 * the release string. Every failed check raises IllegalArgumentException with the shared RECOVERY
 * advice appended.
 */
package com.renvovia.nightshiftloading;

import com.renvovia.nightshiftcare.core.CareManifest;
import com.renvovia.nightshiftcare.core.SafeFiles;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Checks that a Prism instance agrees with its Nightshift Care metadata before launch. */
final class CarePrelaunch {
    static final String RECOVERY = "Close Prism and run the current Nightshift client setup installer for this instance. No legacy packwiz updater was run.";

    /**
     * Produces messages like "Duplicate Prism component." followed by a space and RECOVERY.
     */
    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message + " " + RECOVERY);
    }

    /**
     * Reads a JSON object of at most limit bytes. The path must already be its own normalized real
     * path and must not be a symlink. Size, file key and modification time are compared before and
     * after the read, so a file that changes or is swapped mid-read is rejected.
     */
    static JsonObject object(Path path, int limit) throws Exception {
        // A fresh UTF-8 decoder reports malformed bytes as an exception instead of substituting
        // replacement characters.
        JsonElement element = JsonParser.parseString(
                StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bounded(path, limit))).toString());
        need(element.isJsonObject(), "Nightshift metadata must be an object.");
        return element.getAsJsonObject();
    }

    /** The bytes of a file of at most limit bytes, read under the checks that object describes. */
    static byte[] bounded(Path path, int limit) throws Exception {
        Path normalized = path.toAbsolutePath().normalize();
        need(normalized.equals(normalized.toRealPath()) && !Files.isSymbolicLink(normalized),
                "Linked or missing Nightshift metadata.");
        BasicFileAttributes before = Files.readAttributes(normalized, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        need(before.isRegularFile() && before.size() <= limit,
                "Nightshift metadata exceeds its bound.");
        // One byte of spare capacity lets a file that grew past limit during the read show up as a
        // position above limit.
        ByteBuffer bytes = ByteBuffer.allocate(limit + 1);
        try (FileChannel stream = FileChannel.open(normalized,
                StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Keeps reading until the buffer is full or end of file is reached, so short reads do
            // not end it early.
            while (bytes.hasRemaining() && stream.read(bytes) >= 0) {}
        }
        BasicFileAttributes after = Files.readAttributes(normalized, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        need(bytes.position() <= limit && bytes.position() == before.size()
                        && before.size() == after.size()
                        && Objects.equals(before.fileKey(), after.fileKey())
                        && before.lastModifiedTime().equals(after.lastModifiedTime()),
                "Nightshift metadata changed while reading.");
        return Arrays.copyOf(bytes.array(), bytes.position());
    }

    /**
     * instance is replaced by its real directory, so every later resolve works from that path.
     */
    static String validate(Path instance) throws Exception {
        instance = PrismMemoryRepair.realDirectory(instance);
        Path config = PrismMemoryRepair.config(instance);
        Map<String, String> general = PrismMemoryRepair.general(new String(
                PrismMemoryRepair.boundedConfig(config), StandardCharsets.UTF_8));
        // Prism must override commands and run exactly the Care prelaunch command.
        need("true".equals(general.get("OverrideCommands"))
                        && PrismMemoryRepair.careCommand().equals(general.get("PreLaunchCommand")),
                "This Prism instance has not completed the Nightshift Care prelaunch migration.");

        JsonObject manifest = object(instance.resolve("nightshift/pack-care.json"), (int) SafeFiles.MANIFEST_LIMIT);
        // The schema must be a JSON number equal to 1. compareTo also accepts 1.0, which
        // BigDecimal.equals would reject because of scale.
        need(manifest.has("schema") && manifest.get("schema").isJsonPrimitive()
                        && manifest.get("schema").getAsJsonPrimitive().isNumber()
                        && manifest.get("schema").getAsBigDecimal()
                        .compareTo(BigDecimal.ONE) == 0,
                "Unsupported Nightshift Care schema.");
        CareManifest care = CareManifest.parse(manifest);
        // The tool must look like nightshift/nightshift-care-tools-1.2.3.jar, with three numeric
        // parts.
        need(care.tool().matches("nightshift/nightshift-care-tools-[0-9]+\\.[0-9]+\\.[0-9]+\\.jar"),
                "Unrecognized Nightshift Care tool identity.");
        JsonObject mark = object(instance.resolve("config/nightshift-pack.json"), 4096);
        // The marker must contain only a string version that equals the manifest release.
        need(mark.keySet().equals(Set.of("version")) && mark.get("version").isJsonPrimitive()
                        && mark.get("version").getAsJsonPrimitive().isString()
                        && care.release().equals(mark.get("version").getAsString()),
                "Nightshift release marker and Care manifest disagree.");
        // Exactly one managed entry may describe the marker, and the file on disk must match that
        // entry's hash and size.
        List<CareManifest.Managed> markFiles = care.files().stream()
                .filter(file -> file.path().equals("config/nightshift-pack.json")).toList();
        need(markFiles.size() == 1 && SafeFiles.matches(instance.resolve("config/nightshift-pack.json"),
                        markFiles.get(0).sha256(), markFiles.get(0).size()),
                "Nightshift release marker differs from the managed Care file.");
        // mmc-pack.json is read from the instance's parent, limited to 64 KiB and to at most 64
        // components.
        JsonObject mmc = object(instance.getParent().resolve("mmc-pack.json"), 65_536);
        need(mmc.has("components") && mmc.get("components").isJsonArray()
                        && mmc.getAsJsonArray("components").size() <= 64,
                "Missing or oversized Prism component list.");
        Map<String, String> loader = new HashMap<>();
        for (JsonElement value : mmc.getAsJsonArray("components")) {
            need(value.isJsonObject(), "Invalid Prism component.");
            JsonObject component = value.getAsJsonObject();
            need(component.has("uid") && component.has("version"),
                    "Incomplete Prism component.");
            // A non-null return from putIfAbsent means a repeated uid. getAsString throws for
            // values that are not primitives.
            need(loader.putIfAbsent(component.get("uid").getAsString(),
                    component.get("version").getAsString()) == null, "Duplicate Prism component.");
        }
        // A missing uid yields null, which fails the equals check.
        need(care.minecraft().equals(loader.get("net.minecraft"))
                        && care.forge().equals(loader.get("net.minecraftforge")),
                "Prism loader and Nightshift Care metadata disagree.");
        return care.release();
    }

    private CarePrelaunch() {}
}
