package com.renvovia.nightshiftcare.core;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The nightshift/pack-care.json document of one release, schema 1: the pack's Minecraft and Forge
 * versions, the Care tool, the managed files and the media bundles. parse throws for anything it
 * cannot trust, so every later step works from checked paths, hashes and sizes.
 */
public record CareManifest(String release, String minecraft, String forge, String tool,
                           List<Managed> files, List<Managed> media) {
    /** modIds, preserveModified and urls may be left out; they then mean none, false and none. */
    public record Managed(String path, String sha256, long size, List<String> modIds,
                          boolean preserveModified, List<String> urls) {}

    public static CareManifest parse(JsonObject json) throws IOException {
        if (SafeFiles.number(json, "schema", 1) != 1) throw new IOException("Unsupported Care manifest schema");
        return new CareManifest(SafeFiles.text(json, "release"), SafeFiles.text(json, "minecraft"),
                SafeFiles.text(json, "forge"), SafeFiles.relative(SafeFiles.text(json, "tool")),
                entries(json, "files"), json.has("media") ? entries(json, "media") : List.of());
    }

    private static List<Managed> entries(JsonObject json, String name) throws IOException {
        List<Managed> entries = new ArrayList<>();
        for (JsonElement element : array(json, name)) {
            if (!element.isJsonObject()) throw new IOException("Invalid manifest entry in " + name);
            JsonObject entry = element.getAsJsonObject();
            String sha256 = SafeFiles.text(entry, "sha256");
            // Lower-case hex, as SafeFiles.hash writes it, so hashes compare with equals.
            if (!sha256.matches("[0-9a-f]{64}")) throw new IOException("Invalid manifest hash");
            boolean preserve;
            try {
                preserve = entry.has("preserveModified") && entry.get("preserveModified").getAsBoolean();
            } catch (RuntimeException ex) {
                throw new IOException("Invalid manifest field: preserveModified", ex);
            }
            entries.add(new Managed(SafeFiles.relative(SafeFiles.text(entry, "path")), sha256,
                    SafeFiles.number(entry, "size", Long.MAX_VALUE), strings(entry, "modIds"), preserve,
                    strings(entry, "urls")));
        }
        return List.copyOf(entries);
    }

    static List<String> strings(JsonObject json, String name) throws IOException {
        List<String> values = new ArrayList<>();
        if (json.has(name)) for (JsonElement value : array(json, name)) {
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
                throw new IOException("Invalid manifest field: " + name);
            values.add(value.getAsString());
        }
        return List.copyOf(values);
    }

    private static JsonArray array(JsonObject json, String name) throws IOException {
        if (json.get(name) == null || !json.get(name).isJsonArray()) throw new IOException("Missing manifest field: " + name);
        return json.getAsJsonArray(name);
    }
}
