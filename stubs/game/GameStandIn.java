/*
 * STAND-IN for the game (Minecraft with the pack's mod), a host that cannot run here. It is not
 * part of the Care tool. Run it as the game is run, on a game folder:
 *   java -cp target/nightshift-care-tools-1.0.0.jar stubs/game/GameStandIn.java --gameDir <game>
 * When nightshift/updates/offer.json names another release than config/nightshift-pack.json, it
 * does what the game does when the player accepts the update: it writes UpdateRunner.request to
 * nightshift/updates/restart.json, starts the Care tool's "update <game> --restart" on its own
 * class path and exits. Otherwise it says which release it plays and exits.
 */
import com.renvovia.nightshiftcare.core.SafeFiles;
import com.renvovia.nightshiftcare.core.UpdateRunner;

import java.nio.file.Files;
import java.nio.file.Path;

public class GameStandIn {
    public static void main(String[] args) throws Exception {
        Path game = SafeFiles.root(Path.of(args[args.length - 1]));
        String installed = SafeFiles.text(SafeFiles.object(game.resolve("config/nightshift-pack.json")), "version");
        Path offer = game.resolve("nightshift/updates/offer.json");
        if (!Files.exists(offer) || SafeFiles.text(SafeFiles.object(offer), "release").equals(installed)) {
            System.out.println("Game stand-in: playing Nightshift " + installed);
            return;
        }
        SafeFiles.json(SafeFiles.resolve(game, "nightshift/updates/restart.json"), UpdateRunner.request(game));
        new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("java.class.path"), "com.renvovia.nightshiftloading.CareTool",
                "update", game.toString(), "--restart").inheritIO().start();
        System.out.println("Game stand-in: update accepted, closing the game");
    }
}
