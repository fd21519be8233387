/*
 * Compares a game folder with a release manifest, plans repairs, and applies them with a journal
 * so that a failed or interrupted run can be undone. `inspect` checks every managed file and every
 * extra jar in `mods` and turns what it finds into findings and actions. `apply` locks the folder
 * and runs `inspect` twice: once to match the preview and once after downloading. It then backs
 * up, stages and moves each file while the journal says pending. `rollback` replays a journal's
 * actions in reverse, and `recoverPending` uses it to undo any run left pending before a new run
 * starts.
 */
package com.renvovia.nightshiftcare.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class RepairEngine {
    /**
     * Holds the normalized real path from `SafeFiles.root`, so the `startsWith` checks in
     * `SafeFiles.resolve` compare against the real folder.
     */
    private final Path root;
    private final CareManifest manifest;

    public RepairEngine(Path root, CareManifest manifest) throws IOException {
        this.root = SafeFiles.root(root);
        this.manifest = manifest;
    }

    /**
     * Only reads the folder; nothing is changed here, so this method can be called for a preview
     * and again inside `apply`.
     */
    public Plan inspect() throws IOException {
        List<Finding> findings = new ArrayList<>();
        List<Action> actions = new ArrayList<>();
        // Adds the manifest size of each file that will be fetched; for example, one missing
        // 10-byte file and one damaged 5-byte file give 15.
        long download = 0;
        // These sets are collected from every managed entry. The mods scan uses them to skip jars
        // the manifest already covers and to spot extras that carry a managed mod id.
        Set<String> managed = new HashSet<>();
        Set<String> managedIds = new HashSet<>();
        for (CareManifest.Managed file : manifest.files()) {
            managed.add(file.path());
            managedIds.addAll(file.modIds());
            Path target = SafeFiles.resolve(root, file.path());
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                findings.add(new Finding(file.path(), "missing", "Restore exact release file"));
                // A null `before` marks a file that does not exist yet, so `apply` requires it to
                // stay absent and `rollback` deletes it again.
                actions.add(new Action(file.path(), null, file.sha256(), false));
                download += file.size();
                continue;
            }
            // A directory or link at a managed path stops the whole inspection instead of being
            // overwritten.
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS))
                throw new IOException("Managed path is not a regular file: " + file.path());
            if (!SafeFiles.matches(target, file.sha256(), file.size())) {
                // Preserved settings are reported but get no action, so `apply` never replaces
                // them.
                if (file.preserveModified())
                    findings.add(new Finding(file.path(), "modified-setting", "Preserved; compare with release defaults if troubleshooting"));
                else {
                    findings.add(new Finding(file.path(), "damaged-or-mismatched", "Back up and restore exact release file"));
                    // The current hash is recorded so that `apply` can refuse to act if the file
                    // changes after the preview.
                    actions.add(new Action(file.path(), SafeFiles.hash(target), file.sha256(), false));
                    download += file.size();
                }
            }
        }
        Path mods = SafeFiles.resolve(root, "mods");
        if (Files.exists(mods)) try (Stream<Path> stream = Files.list(mods)) {
            // Sorting keeps the order of actions stable, which matters because `apply` compares
            // action lists with `equals`, and that comparison depends on order.
            List<Path> jars = stream.sorted().toList();
            if (jars.size() > 2000) throw new IOException("Too many files in mods folder");
            for (Path jar : jars) {
                String rel = "mods/" + jar.getFileName();
                if (managed.contains(rel) || !rel.endsWith(".jar")) continue;
                // Called only for its checks: it throws if the name is unsafe or the jar path is a
                // symbolic link.
                SafeFiles.resolve(root, rel);
                if (!Files.isRegularFile(jar, LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("Extra mod is not a regular file");
                Set<String> ids;
                try {
                    ids = JarInspector.ids(jar);
                } catch (IOException ex) {
                    findings.add(new Finding(rel, "unknown-extra", "Unreadable extra jar; inspect manually, left untouched"));
                    continue;
                }
                // Keeps only the ids that also belong to managed files, in alphabetical order; for
                // example, jar ids {a, b} and managed ids {b, c} report "b".
                TreeSet<String> duplicate = new TreeSet<>(ids);
                duplicate.retainAll(managedIds);
                if (!duplicate.isEmpty()) {
                    findings.add(new Finding(rel, "duplicate-managed-mod", "Move to recovery folder: " + String.join(", ", duplicate)));
                    // A quarantine action has a `before` hash and no replacement, so `apply` only
                    // moves the jar into the journal backup.
                    actions.add(new Action(rel, SafeFiles.hash(jar), null, true));
                } else {
                    findings.add(new Finding(rel, "unknown-extra", "Additional mod; left untouched"));
                }
            }
        }
        return new Plan(manifest.release(), List.copyOf(findings), List.copyOf(actions), download);
    }

    /**
     * Takes a non-blocking lock on `game.lock` and releases it at once; failing to get the lock is
     * treated as the game still running. The process scan follows.
     */
    public static void requireClosed(Path root) throws IOException {
        Path lockFile = SafeFiles.resolve(root, "nightshift/game.lock");
        Files.createDirectories(lockFile.getParent());
        try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = channel.tryLock()) {
            // `tryLock` returns null when another process holds the lock.
            if (lock == null) throw new IOException("Close Minecraft before repairing loaded files.");
        } catch (OverlappingFileLockException ex) {
            throw new IOException("Close Minecraft before repairing loaded files.");
        }
        requireProcessesClosed(root);
    }

    /**
     * Blocks the repair only when a single process both looks like Minecraft and points at this
     * root.
     */
    private static void requireProcessesClosed(Path root) throws IOException {
        String gameDir = root.toString();
        List<ProcessHandle> observed;
        try {
            observed = ProcessHandle.allProcesses().toList();
        } catch (RuntimeException ex) {
            throw new IOException(
                    "Cannot check running instances. Close Minecraft and run Care with normal desktop permissions.", ex);
        }
        for (ProcessHandle process : observed) {
            // When a process's arguments cannot be read, it is treated as having none and so never
            // blocks.
            String[] args = process.info().arguments().orElse(new String[0]);
            boolean minecraft = false;
            boolean sameInstance = false;
            for (int index = 0; index < args.length; index++) {
                String arg = args[index];
                if (arg.contains("net.minecraft") || arg.contains("minecraftforge")
                        || arg.contains("org.prismlauncher.EntryPoint") || arg.equals("--gameDir"))
                    minecraft = true;
                // `root` is a real path, so this catches launchers that pass the game folder as
                // one exact argument.
                if (arg.equals(gameDir)) sameInstance = true;
                else if (arg.equals("--gameDir") && index + 1 < args.length) {
                    try {
                        // The value after `--gameDir` is normalized before comparing; for example,
                        // "/games/pack/./" matches a root of "/games/pack".
                        if (Path.of(args[index + 1]).toAbsolutePath().normalize().equals(root))
                            sameInstance = true;
                    } catch (InvalidPathException ignored) {
                        // Unparsable game directory argument; not this instance.
                    }
                }
            }
            if (minecraft && sameInstance) throw new IOException("Close this Minecraft instance before repairing.");
        }
    }

    /**
     * Returns the new journal directory, or the `repairs` folder when there is nothing to do. The
     * plan must come from `inspect` for the same release.
     */
    public Path apply(Plan plan, Consumer<Downloads.Progress> progress)
            throws IOException, InterruptedException {
        if (plan == null || plan.release() == null || plan.actions() == null
                || !plan.release().equals(manifest.release()))
            throw new IOException("Repair plan is for another release");
        requireClosed(root);
        Path repairs = SafeFiles.resolve(root, "nightshift/repairs");
        Files.createDirectories(repairs);
        // Holding `repair.lock` with a blocking lock makes concurrent `apply` calls run one at a
        // time. Holding `game.lock` keeps any other holder of that file out until the block ends.
        try (FileChannel lock = FileChannel.open(SafeFiles.resolve(repairs, "repair.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock exclusive = lock.lock();
             FileChannel run = FileChannel.open(SafeFiles.resolve(root, "nightshift/game.lock"),
                     StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock clean = claimClosed(run)) {
            requireProcessesClosed(root);
            // Runs before inspecting so that files left by an interrupted run are restored before
            // the comparison.
            recoverPending(root, repairs);
            Plan current = inspect();
            // Record equality compares path, both hashes and the quarantine flag in list order;
            // any difference from the preview aborts the run.
            if (!current.actions().equals(plan.actions()))
                throw new IOException("Files changed since the preview. Check files again.");
            if (current.actions().isEmpty()) return repairs;
            Path download = SafeFiles.resolve(root, "nightshift/cache/repair");
            Downloads downloads = new Downloads(progress);
            Map<String, Path> source = new HashMap<>();
            for (Action action : current.actions()) {
                if (!action.quarantine()) {
                    // Every non-quarantine action comes from a manifest entry in `inspect`, so a
                    // matching entry exists.
                    CareManifest.Managed file = manifest.files().stream()
                            .filter(candidate -> candidate.path().equals(action.path())).findFirst().orElseThrow();
                    // All downloads finish before any file is touched, so a failed download leaves
                    // the folder unchanged.
                    source.put(action.path(), downloads.fetch(download, file.sha256(), file.size(), file.urls()));
                }
            }
            requireProcessesClosed(root);
            // A second inspection catches changes made while the downloads were running.
            if (!inspect().actions().equals(current.actions()))
                throw new IOException("Files changed while downloading. Check files again.");
            Path journalDirectory = repairs.resolve(UUID.randomUUID().toString());
            Files.createDirectory(journalDirectory);
            Map<String, Object> journal = new LinkedHashMap<>();
            journal.put("release", manifest.release());
            journal.put("status", "pending");
            journal.put("actions", current.actions());
            // The journal is saved as pending before the first move. If the process stops partway
            // through, the next `apply` rolls this run back through `recoverPending`.
            SafeFiles.json(journalDirectory.resolve("journal.json"), journal);
            try {
                for (Action action : current.actions()) {
                    requireProcessesClosed(root);
                    Path target = SafeFiles.resolve(root, action.path());
                    // For a new file the target must still be absent; otherwise it must still be a
                    // regular file with the recorded hash.
                    if (action.before() == null ? Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                            : !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                            || !SafeFiles.hash(target).equals(action.before()))
                        throw new IOException("Repair preimage changed");
                    if (action.before() != null)
                        SafeFiles.move(target, SafeFiles.resolve(journalDirectory, "backup/" + action.path()));
                    if (!action.quarantine()) {
                        Path staged = SafeFiles.resolve(journalDirectory, "staged/" + action.path());
                        Files.createDirectories(staged.getParent());
                        // Copies into the journal, checks the hash, then moves into place, so the
                        // target only ever receives verified bytes.
                        Files.copy(source.get(action.path()), staged);
                        if (!SafeFiles.hash(staged).equals(action.replacement()))
                            throw new IOException("Repair staging hash changed");
                        SafeFiles.move(staged, target);
                    }
                }
                // A journal marked complete is skipped by `recoverPending`.
                journal.put("status", "complete");
                SafeFiles.json(journalDirectory.resolve("journal.json"), journal);
                return journalDirectory;
            } catch (IOException | RuntimeException ex) {
                // Undoes the moves this run has already made before the exception is rethrown.
                rollback(root, journalDirectory);
                throw ex;
            }
        }
    }

    /**
     * Returns a held lock that the caller's try block releases. A null result or an overlap is
     * reported as the game still running.
     */
    private static FileLock claimClosed(FileChannel channel) throws IOException {
        try {
            FileLock lock = channel.tryLock();
            if (lock != null) return lock;
        } catch (OverlappingFileLockException ex) {
            throw new IOException("Close Minecraft before applying repair.", ex);
        }
        throw new IOException("Close Minecraft before applying repair.");
    }

    /**
     * Rolls back each journal directory whose status is pending. Files such as `repair.lock` and
     * directories without a journal are skipped, and the first rollback that fails stops the scan.
     */
    static void recoverPending(Path root, Path repairs) throws IOException {
        try (Stream<Path> stream = Files.list(repairs)) {
            for (Path directory : stream.filter(candidate -> Files.isDirectory(candidate, LinkOption.NOFOLLOW_LINKS)).toList()) {
                Path journal = SafeFiles.resolve(directory, "journal.json");
                if (!Files.isRegularFile(journal) || !SafeFiles.text(SafeFiles.object(journal), "status").equals("pending"))
                    continue;
                rollback(root, directory);
            }
        }
    }

    /**
     * Undoes actions in reverse order. Before each move it checks hashes against the journal, and
     * any mismatch throws, leaving the journal status unchanged.
     */
    public static void rollback(Path root, Path journalDirectory) throws IOException {
        JsonObject journal = SafeFiles.object(SafeFiles.resolve(journalDirectory, "journal.json"));
        List<JsonElement> actions = new ArrayList<>();
        journal.getAsJsonArray("actions").forEach(actions::add);
        Collections.reverse(actions);
        for (JsonElement element : actions) {
            JsonObject action = element.getAsJsonObject();
            String rel = SafeFiles.relative(SafeFiles.text(action, "path"));
            // Paths read from the journal must lie in the folders repairs touch; for example,
            // "mods/x.jar" passes, while "mods/sub/x.jar" and "options.txt" are rejected.
            if (!(rel.matches("mods/[^/]+\\.jar") || rel.startsWith("config/") || rel.startsWith("defaultconfigs/")
                    || rel.startsWith("kubejs/") || rel.startsWith("scripts/") || rel.startsWith("tacz/")
                    || rel.startsWith("addonpacks/") || rel.startsWith("cws_packs/")
                    || rel.matches("nightshift/nightshift-care-tools-[A-Za-z0-9._-]+\\.jar")))
                throw new IOException("Unsafe repair journal action");
            Path target = SafeFiles.resolve(root, rel);
            Path backup = SafeFiles.resolve(journalDirectory, "backup/" + rel);
            String before = action.get("before").isJsonNull() ? null : action.get("before").getAsString();
            String replacement = action.get("replacement").isJsonNull() ? null : action.get("replacement").getAsString();
            // The original was moved out, so it is put back only if the backup still hashes to
            // `before` and the target is either absent or exactly the replacement.
            if (Files.exists(backup, LinkOption.NOFOLLOW_LINKS)) {
                if (before == null || !Files.isRegularFile(backup, LinkOption.NOFOLLOW_LINKS)
                        || !SafeFiles.hash(backup).equals(before))
                    throw new IOException("Recovery backup changed; retained for manual review");
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && (replacement == null
                        || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                        || !SafeFiles.hash(target).equals(replacement)))
                    throw new IOException("Recovery target changed; retained for manual review");
                SafeFiles.move(backup, target);
            } else if (before == null) {
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    if (replacement == null || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                            || !SafeFiles.hash(target).equals(replacement))
                        throw new IOException("New repair target changed; retained for manual review");
                    Files.delete(target);
                }
            } else if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)
                    || !SafeFiles.hash(target).equals(before)) {
                throw new IOException("Recovery original is missing; journal retained for manual review");
            }
        }
        // Marks the journal rolled-back so that `recoverPending` will not process it again.
        journal.addProperty("status", "rolled-back");
        SafeFiles.json(journalDirectory.resolve("journal.json"), journal);
    }

    public record Finding(String path, String status, String detail) {}
    /**
     * A null `before` means the target was absent, and a null `replacement` means the file is
     * moved away with nothing written in its place.
     */
    public record Action(String path, String before, String replacement, boolean quarantine) {}
    public record Plan(String release, List<Finding> findings, List<Action> actions, long downloadBytes) {}
}
