/*
 * Records a restart request from the running game, and later, in a separate run, waits for that
 * game process to exit, applies the staged update, then either relaunches Prism or tells the user
 * to reopen their launcher. request captures the game's pid and start instant. When the game runs
 * under a Prism instance, it also captures the launcher executable, its SHA-256, the instance name
 * and the data root. run reads a request of this shape from nightshift/updates/restart.json, and
 * relaunch re-checks it before building a command line. Pairing the pid with the start instant
 * keeps a reused pid from being mistaken for the game.
 */
package com.renvovia.nightshiftcare.core;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.swing.JOptionPane;

/** Applies a staged update once the game process has closed, then relaunches Prism when possible. */
public final class UpdateRunner {
    /**
     * Builds a manual-launcher request by default. The Prism fields are added only when
     * minecraft's parent looks like a Prism instance (instance.cfg and mmc-pack.json present,
     * inside a folder named instances) and some ancestor process is a regular prismlauncher or
     * prismlauncher.exe file. Throws if this JVM cannot report its own start instant.
     */
    public static JsonObject request(Path minecraft) throws IOException {
        ProcessHandle current = ProcessHandle.current();
        JsonObject request = new JsonObject();
        request.addProperty("schema", 1);
        request.addProperty("pid", current.pid());
        request.addProperty("started", current.info().startInstant()
                .orElseThrow(() -> new IOException("Cannot identify this game process")).toString());
        request.addProperty("created", Instant.now().toString());
        request.addProperty("launcher", "manual");

        Path instance = minecraft.getParent();
        if (instance == null || !Files.isRegularFile(instance.resolve("instance.cfg"))
                || !Files.isRegularFile(instance.resolve("mmc-pack.json"))
                || instance.getParent() == null
                || !instance.getParent().getFileName().toString().equals("instances")) {
            return request;
        }

        // Walks up the process tree from the immediate parent, skips ancestors that report no
        // command, and stops at the first matching launcher.
        for (Optional<ProcessHandle> parent = current.parent(); parent.isPresent();
                parent = parent.get().parent()) {
            String image = parent.get().info().command().orElse("");
            if (image.isEmpty()) continue;
            Path executable = Path.of(image);
            String name = executable.getFileName().toString().toLowerCase(Locale.ROOT);
            if (!name.matches("prismlauncher(\\.exe)?")
                    || !Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)) continue;

            request.addProperty("launcher", "prism");
            request.addProperty("executable", executable.toRealPath().toString());
            request.addProperty("executableSha256", SafeFiles.hash(executable));
            request.addProperty("instance", instance.getFileName().toString());
            // The data root is two levels above the instance folder; for example
            // .../prism/instances/pack gives .../prism.
            request.addProperty("dataRoot", instance.getParent().getParent().toRealPath().toString());
            return request;
        }
        return request;
    }

    /**
     * Returns an empty list unless the request names Prism. Otherwise it re-checks every recorded
     * field against the disk and returns executable --dir dataRoot --launch instanceId, throwing
     * when anything no longer matches.
     */
    public static List<String> relaunch(Path minecraft, JsonObject request) throws IOException {
        if (!SafeFiles.text(request, "launcher").equals("prism")) return List.of();
        Path executable = Path.of(SafeFiles.text(request, "executable"));
        Path dataRoot = Path.of(SafeFiles.text(request, "dataRoot"));
        String instanceId = SafeFiles.text(request, "instance");
        // Rejects instance ids that could leave the instances folder or be read as an option, and
        // caps their length at 120 characters.
        if (instanceId.isBlank() || instanceId.contains("/") || instanceId.contains("\\")
                || instanceId.equals(".") || instanceId.equals("..")
                || instanceId.startsWith("-") || instanceId.length() > 120) {
            throw new IOException("Invalid Prism instance identity");
        }
        // The executable must still be an absolute, non-link regular file with the expected name
        // and the same SHA-256 stored in the request.
        if (!executable.isAbsolute()
                || !executable.getFileName().toString().toLowerCase(Locale.ROOT)
                        .matches("prismlauncher(\\.exe)?")
                || !Files.isRegularFile(executable, LinkOption.NOFOLLOW_LINKS)
                || !SafeFiles.hash(executable).equals(SafeFiles.text(request, "executableSha256"))) {
            throw new IOException("Prism executable changed. Reopen the launcher manually.");
        }
        // toRealPath throws if the instance folder is gone; the game directory's parent must then
        // resolve to exactly that folder.
        Path expected = dataRoot.resolve("instances").resolve(instanceId).toRealPath();
        if (!minecraft.getParent().toRealPath().equals(expected)
                || !Files.isRegularFile(expected.resolve("instance.cfg"))
                || !Files.isRegularFile(expected.resolve("mmc-pack.json"))) {
            throw new IOException("Prism instance moved. Reopen the launcher manually.");
        }
        return List.of(executable.toString(), "--dir", dataRoot.toString(),
                "--launch", instanceId);
    }

    /**
     * With restart false no request is read, so the dialog branch is always taken. With restart
     * true the request must be schema 1 and created no earlier than 120 seconds ago, allowing 5
     * seconds of clock skew ahead.
     */
    public static void run(Path minecraft, boolean restart) throws Exception {
        Path game = SafeFiles.root(minecraft);
        JsonObject request = restart
                ? SafeFiles.object(SafeFiles.resolve(game, "nightshift/updates/restart.json"))
                : new JsonObject();
        if (restart) {
            if (SafeFiles.number(request, "schema", 1) != 1) {
                throw new IOException("Unsupported restart request");
            }
            Instant created = Instant.parse(SafeFiles.text(request, "created"));
            Instant recordedStart = Instant.parse(SafeFiles.text(request, "started"));
            if (created.isAfter(Instant.now().plusSeconds(5))
                    || created.isBefore(Instant.now().minusSeconds(120))) {
                throw new IOException("Restart request expired");
            }
            long pid = SafeFiles.number(request, "pid", Long.MAX_VALUE);
            // Waiting on its own pid would never end, so it is refused.
            if (pid == ProcessHandle.current().pid()) {
                throw new IOException("Invalid restart process");
            }
            // Polls every 500 ms for up to ten minutes. The loop exits once the pid is gone or
            // dead. It throws if a live process with that pid has a different start instant, since
            // that means the pid was reused.
            long stop = System.nanoTime() + Duration.ofMinutes(10).toNanos();
            for (;;) {
                Optional<ProcessHandle> client = ProcessHandle.of(pid);
                if (client.isEmpty() || !client.get().isAlive()) break;
                if (!client.get().info().startInstant().orElseThrow(
                        () -> new IOException("Cannot verify game process")).equals(recordedStart)) {
                    throw new IOException("Game process identity changed");
                }
                if (System.nanoTime() > stop) {
                    throw new IOException("Minecraft has not closed. No files were changed.");
                }
                Thread.sleep(500);
            }
        }
        UpdateEngine.recoverClosed(game);
        UpdateOffer bound = UpdateOffer.parse(SafeFiles.object(SafeFiles.resolve(game,
                "nightshift/updates/offer.json")), Instant.now());
        // The offer stored in the game directory and the staged one must name the same candidate,
        // and the staged offer must still be active now.
        UpdateOffer staged = UpdateOffer.parse(UpdateOffer.readControl(), Instant.now());
        if (!bound.sameCandidate(staged) || !staged.active(Instant.now())) {
            throw new IOException("The staged update is no longer active. Reopen your launcher to check again.");
        }
        Path journal = new UpdateEngine(game, bound)
                .apply(staged, progress -> {});
        // The result is written before relaunching, with the journal path stored relative to the
        // game directory.
        SafeFiles.json(SafeFiles.resolve(game, "nightshift/updates/LAST-RESULT.json"), Map.of(
                "status", "installed", "release", staged.release(),
                "journal", game.relativize(journal).toString(), "utc", Instant.now().toString()));
        // If relaunch validation throws here, the update is already installed and recorded.
        List<String> relaunch = restart ? relaunch(game, request) : List.of();
        if (!relaunch.isEmpty()) {
            new ProcessBuilder(relaunch).start();
        } else {
            JOptionPane.showMessageDialog(null,
                    "Nightshift updated to " + staged.release() + ". Reopen your launcher and start Nightshift.",
                    "Nightshift update ready", JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private UpdateRunner() {}
}
