package com.renvovia.nightshiftcare.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.function.Consumer;

/**
 * Installs an offered release into a closed game folder: fetches its pack-care.json, lets
 * RepairEngine bring every managed file to that release under its journal, then puts the new
 * manifest in place. A failure after the files moved rolls the journal back.
 */
public final class UpdateEngine {
    private final Path game;
    private final UpdateOffer bound;

    public UpdateEngine(Path game, UpdateOffer bound) throws IOException {
        this.game = SafeFiles.root(game);
        this.bound = bound;
    }

    /** Refuses while the game runs; otherwise rolls back every journal that is still pending. */
    public static void recoverClosed(Path game) throws IOException {
        Path root = SafeFiles.root(game);
        RepairEngine.requireClosed(root);
        Path repairs = SafeFiles.resolve(root, "nightshift/repairs");
        if (Files.isDirectory(repairs, LinkOption.NOFOLLOW_LINKS)) RepairEngine.recoverPending(root, repairs);
    }

    public Path apply(UpdateOffer staged, Consumer<Downloads.Progress> progress)
            throws IOException, InterruptedException {
        if (!bound.sameCandidate(staged)) throw new IOException("The staged update is not the offered release");
        Path file = new Downloads(progress).fetch(SafeFiles.resolve(game, "nightshift/cache/update"),
                staged.manifestSha256(), staged.manifestSize(), staged.manifestUrls());
        CareManifest manifest = CareManifest.parse(SafeFiles.object(file));
        if (!manifest.release().equals(staged.release()))
            throw new IOException("The staged manifest names another release");
        RepairEngine engine = new RepairEngine(game, manifest);
        Path journal = engine.apply(engine.inspect(), progress);
        try {
            SafeFiles.atomic(SafeFiles.resolve(game, "nightshift/pack-care.json"), Files.readAllBytes(file));
        } catch (IOException ex) {
            RepairEngine.rollback(game, journal);
            throw ex;
        }
        return journal;
    }
}
