package com.renvovia.nightshiftcare.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;

/**
 * Fetches release files into a cache folder by SHA-256. A cached file is used only while its size
 * and hash still match, and a download is kept only when its bytes match exactly.
 */
public final class Downloads {
    /** done counts the bytes received so far for the file with that hash, out of total. */
    public record Progress(String sha256, long done, long total) {}

    private final Consumer<Progress> progress;
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(20)).build();

    public Downloads(Consumer<Progress> progress) {
        this.progress = progress;
    }

    /**
     * Tries each URL in turn and returns cacheDir/sha256. A URL that fails, answers with another
     * status than 200, or gives other bytes is passed over; when none is left this throws.
     */
    public Path fetch(Path cacheDir, String sha256, long size, List<String> urls)
            throws IOException, InterruptedException {
        Files.createDirectories(cacheDir);
        Path cached = SafeFiles.resolve(cacheDir, sha256);
        if (SafeFiles.matches(cached, sha256, size)) {
            progress.accept(new Progress(sha256, size, size));
            return cached;
        }
        for (String url : urls) {
            Path temporary = Files.createTempFile(cacheDir, ".download-", ".tmp");
            try {
                HttpResponse<InputStream> response = client.send(HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofMinutes(5)).GET().build(), HttpResponse.BodyHandlers.ofInputStream());
                try (InputStream input = response.body(); OutputStream output = Files.newOutputStream(temporary)) {
                    if (response.statusCode() != 200) continue;
                    byte[] buffer = new byte[128 * 1024];
                    long done = 0;
                    // Stops reading one byte past size, so an oversized answer is never stored whole.
                    for (int read; done <= size && (read = input.read(buffer)) >= 0; ) {
                        output.write(buffer, 0, read);
                        done += read;
                        progress.accept(new Progress(sha256, Math.min(done, size), size));
                    }
                }
                if (SafeFiles.matches(temporary, sha256, size)) {
                    SafeFiles.move(temporary, cached);
                    return cached;
                }
            } catch (IOException | IllegalArgumentException ex) {
                // An unreachable or malformed URL is passed over like one that gave wrong bytes.
            } finally {
                Files.deleteIfExists(temporary);
            }
        }
        throw new IOException("No download source gave the expected file " + sha256);
    }
}
