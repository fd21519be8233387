/*
 * Provides the path checks, SHA-256 hashing, atomic writes and size-limited JSON reading that the
 * repair code depends on. `resolve` validates a relative path with `relative` and then rejects
 * symbolic links along it. `json` writes through `atomic`, which writes a temporary file and then
 * uses `move`. `object`, `text` and `number` read JSON with limits and turn parse errors into
 * IOException.
 */
package com.renvovia.nightshiftcare.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class SafeFiles {
    /**
     * `serializeNulls` keeps fields such as `before: null` in journals; `rollback` reads them with
     * `isJsonNull`, which would fail if the fields were left out.
     */
    public static final Gson JSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create();
    /**
     * The limit is 8 MiB, that is 8,388,608 bytes.
     */
    public static final long MANIFEST_LIMIT = 8L * 1024L * 1024L;
    private SafeFiles() {}

    /**
     * Rejects anything that is not a directory, or is a link, and returns the real path.
     */
    public static Path root(Path path) throws IOException {
        Path absolute = path.toAbsolutePath().normalize();
        if (!Files.isDirectory(absolute, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(absolute))
            throw new IOException("Choose an existing Minecraft game folder, not a shortcut.");
        return absolute.toRealPath();
    }

    /**
     * Returns the input unchanged if it is a forward-slash path of at most 240 characters with no
     * colon, no control character and no empty, "." or ".." segment.
     */
    public static String relative(String path) throws IOException {
        if (path == null || path.isEmpty() || path.length() > 240 || path.contains("\\") || path.startsWith("/")
                || path.contains(":"))
            throw new IOException("Unsafe managed path");
        if (path.chars().anyMatch(ch -> ch < 0x20)) throw new IOException("Unsafe managed path");
        // Using -1 keeps trailing empty parts, so "a/" and "a//b" are rejected.
        for (String part : path.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals("..")) throw new IOException("Unsafe managed path");
        return path;
    }

    public static Path resolve(Path root, String relative) throws IOException {
        relative(relative);
        Path candidate = root.resolve(relative).normalize();
        if (!candidate.startsWith(root)) throw new IOException("Path escapes selected game folder");
        Path current = root;
        // Checks every step from the root down, including the last one, without following links;
        // steps that do not exist yet pass.
        for (Path part : root.relativize(candidate)) {
            current = current.resolve(part);
            if (Files.isSymbolicLink(current))
                throw new IOException("Managed path uses a symbolic link: " + relative);
        }
        return candidate;
    }

    public static String hash(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[128 * 1024];
                // `read` returns -1 at end of stream; zero-length reads are skipped.
                for (int read; (read = input.read(buffer)) >= 0; ) if (read > 0) digest.update(buffer, 0, read);
            }
            // Produces 64 lowercase hex characters, the form that is compared with manifest and
            // journal hashes.
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    public static boolean matches(Path file, String hash, long size) throws IOException {
        // Size is checked first, so a size mismatch avoids reading and hashing the file.
        return Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) && Files.size(file) == size
                && hash(file).equals(hash);
    }

    public static void atomic(Path target, byte[] bytes) throws IOException {
        Files.createDirectories(target.getParent());
        // The temporary file is in the target's own folder, so the move stays on one filesystem.
        Path temporary = Files.createTempFile(target.getParent(), ".care-", ".tmp");
        try {
            Files.write(temporary, bytes);
            move(temporary, target);
        } finally {
            // After a successful move the temporary file no longer exists; after a failure this
            // removes the partly written file.
            Files.deleteIfExists(temporary);
        }
    }

    public static void move(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            // Falls back to a plain replacing move where the filesystem does not support an atomic
            // move.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static JsonObject object(Path file) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MANIFEST_LIMIT)
            throw new IOException("Manifest missing or too large");
        try {
            // Parse errors and JSON that is not an object both become IOException.
            return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException ex) {
            throw new IOException("Manifest is not valid JSON", ex);
        }
    }

    public static void json(Path target, Object value) throws IOException {
        atomic(target, (JSON.toJson(value) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    public static String text(JsonObject object, String name) throws IOException {
        // A missing field makes `get` return null, and the resulting NullPointerException is
        // reported as a missing field. The length check throws IOException, which is not caught
        // here, so it passes through unchanged.
        try { String value = object.get(name).getAsString(); if (value.length() > 2048) throw new IOException("Manifest field too long"); return value; }
        catch (RuntimeException ex) { throw new IOException("Missing manifest field: " + name, ex); }
    }

    public static long number(JsonObject object, String name, long max) throws IOException {
        // Non-numeric values fail in `getAsLong` and are wrapped. Accepted values run from 0 to
        // `max`, both inclusive.
        try { long value = object.get(name).getAsLong(); if (value < 0 || value > max) throw new IOException("Manifest number out of bounds"); return value; }
        catch (RuntimeException ex) { throw new IOException("Invalid manifest number: " + name, ex); }
    }
}
