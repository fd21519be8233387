package com.renvovia.nightshiftcare.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;

/**
 * An offer of one candidate release, schema 1: the release, the SHA-256, size and URLs of its
 * pack-care.json, and the window [notBefore, notAfter) in which it may be installed. The offer
 * bound to a game folder is nightshift/updates/offer.json; the staged control offer travels inside
 * the Care tool that carries the update, as the class-path resource CONTROL.
 */
public record UpdateOffer(String release, String manifestSha256, long manifestSize, List<String> manifestUrls,
                          Instant notBefore, Instant notAfter) {
    public static final String CONTROL = "/nightshift/update-control.json";

    /** Throws for a malformed offer and for one whose window has already closed at now. */
    public static UpdateOffer parse(JsonObject json, Instant now) throws IOException {
        if (SafeFiles.number(json, "schema", 1) != 1) throw new IOException("Unsupported update offer");
        String sha256 = SafeFiles.text(json, "manifestSha256");
        if (!sha256.matches("[0-9a-f]{64}")) throw new IOException("Invalid update offer hash");
        UpdateOffer offer;
        try {
            offer = new UpdateOffer(SafeFiles.text(json, "release"), sha256,
                    SafeFiles.number(json, "manifestSize", SafeFiles.MANIFEST_LIMIT),
                    CareManifest.strings(json, "manifestUrls"), Instant.parse(SafeFiles.text(json, "notBefore")),
                    Instant.parse(SafeFiles.text(json, "notAfter")));
        } catch (DateTimeParseException ex) {
            throw new IOException("Invalid update offer window", ex);
        }
        if (!offer.notBefore().isBefore(offer.notAfter())) throw new IOException("Invalid update offer window");
        if (!now.isBefore(offer.notAfter())) throw new IOException("Update offer expired");
        return offer;
    }

    public static JsonObject readControl() throws IOException {
        try (InputStream input = UpdateOffer.class.getResourceAsStream(CONTROL)) {
            if (input == null) throw new IOException("No staged update travels with this Care tool");
            byte[] bytes = input.readNBytes((int) SafeFiles.MANIFEST_LIMIT + 1);
            if (bytes.length > SafeFiles.MANIFEST_LIMIT) throw new IOException("Staged update offer too large");
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new IOException("Staged update offer is not valid JSON", ex);
        }
    }

    /** The same release with the same manifest; the windows may differ. */
    public boolean sameCandidate(UpdateOffer other) {
        return release.equals(other.release) && manifestSha256.equals(other.manifestSha256)
                && manifestSize == other.manifestSize;
    }

    public boolean active(Instant at) {
        return !at.isBefore(notBefore) && at.isBefore(notAfter);
    }
}
