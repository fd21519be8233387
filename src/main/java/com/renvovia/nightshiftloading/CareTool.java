/*
 * Parses the command line, checks that the argument count fits the command, and hands the game
 * folder to the matching Care engine. The exit code is 0 on success, 1 when any step throws, with
 * the message on standard error, and 2 for a usage error. check, repair and support first read
 * nightshift/pack-care.json through manifest().
 */
package com.renvovia.nightshiftloading;

import com.renvovia.nightshiftcare.core.CareManifest;
import com.renvovia.nightshiftcare.core.RepairEngine;
import com.renvovia.nightshiftcare.core.SafeFiles;
import com.renvovia.nightshiftcare.core.SupportExporter;
import com.renvovia.nightshiftcare.core.UpdateRunner;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/** The Care tool's commands; each takes a game folder (the .minecraft folder of a Prism instance). */
public final class CareTool {
    static final String USAGE = "usage: java -jar nightshift-care-tools.jar prelaunch|check|repair|support <game>"
            + " | rollback <game> <journal> | update <game> [--restart]";

    public static void main(String[] args) {
        System.exit(run(args));
    }

    static int run(String... args) {
        String command = args.length > 0 ? args[0] : "";
        // The expected count includes the command itself: "rollback g j" needs 3. "update g x"
        // expects 2, so it fails with usage. An unknown or empty command gives -1, which no length
        // matches, so args[1] below is only read when it exists.
        int expected = switch (command) {
            case "prelaunch", "check", "repair", "support" -> 2;
            case "rollback" -> 3;
            case "update" -> args.length == 3 && args[2].equals("--restart") ? 3 : 2;
            default -> -1;
        };
        if (args.length != expected) {
            System.err.println(USAGE);
            return 2;
        }
        Path game = Path.of(args[1]);
        try {
            switch (command) {
                case "prelaunch" -> System.out.println(CarePrelaunch.validate(game));
                case "check" -> {
                    RepairEngine.Plan plan = new RepairEngine(game, manifest(game)).inspect();
                    plan.findings().forEach(finding -> System.out.println(
                            finding.status() + "\t" + finding.path() + "\t" + finding.detail()));
                    System.out.println(plan.actions().size() + " files to repair, " + plan.downloadBytes() + " bytes to download");
                }
                case "repair" -> {
                    RepairEngine engine = new RepairEngine(game, manifest(game));
                    // Each progress line starts with \r and overwrites the one before on the
                    // console. The \n in the journal line ends that line.
                    Path journal = engine.apply(engine.inspect(), progress -> System.out.print(
                            "\rDownloading " + progress.done() + " of " + progress.total() + " bytes"));
                    System.out.println("\nJournal: " + journal);
                }
                // The journal argument is resolved against the game folder's root, so a relative
                // journal path is taken from inside the game folder.
                case "rollback" -> RepairEngine.rollback(SafeFiles.root(game), SafeFiles.root(game).resolve(args[2]));
                case "support" -> {
                    Path archive = SupportExporter.write(game, SupportExporter.build(game, manifest(game), Map.of()));
                    // Prints the archive path and its report beside it. The $ anchor makes only a
                    // trailing .zip turn into .txt.
                    System.out.println(archive + "\n" + archive.resolveSibling(
                            archive.getFileName().toString().replaceAll("\\.zip$", ".txt")));
                }
                // Only update reaches here, because the count check rejects every other command.
                // Three arguments can only mean --restart.
                default -> UpdateRunner.run(game, args.length == 3);
            }
            return 0;
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
            return 1;
        }
    }

    private static CareManifest manifest(Path game) throws IOException {
        return CareManifest.parse(SafeFiles.object(SafeFiles.resolve(SafeFiles.root(game), "nightshift/pack-care.json")));
    }

    private CareTool() {}
}
