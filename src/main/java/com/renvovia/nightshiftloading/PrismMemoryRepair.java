package com.renvovia.nightshiftloading;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/** Reads the Prism side of an instance for CarePrelaunch: its instance.cfg and the Care command in it. */
final class PrismMemoryRepair {
    /** The jar that careCommand starts, as this build names itself; see the version in pom.xml. */
    static final String TOOL = "nightshift/nightshift-care-tools-1.0.0.jar";

    static Path realDirectory(Path game) throws Exception {
        if (!Files.isDirectory(game))
            throw new IllegalArgumentException("Choose an existing Minecraft game folder. " + CarePrelaunch.RECOVERY);
        return game.toRealPath();
    }

    /** instance.cfg lies in the instance folder, the game folder's parent, beside mmc-pack.json. */
    static Path config(Path game) {
        return game.getParent().resolve("instance.cfg");
    }

    static byte[] boundedConfig(Path config) throws Exception {
        return CarePrelaunch.bounded(config, 131_072);
    }

    /** Keys and values of the [General] section, trimmed; other sections and comments are skipped. */
    static Map<String, String> general(String ini) {
        Map<String, String> values = new HashMap<>();
        boolean inGeneral = false;
        for (String line : ini.split("\\R")) {
            String trimmed = line.strip();
            if (trimmed.startsWith("[")) inGeneral = trimmed.equals("[General]");
            else if (inGeneral && trimmed.indexOf('=') > 0 && !trimmed.startsWith(";") && !trimmed.startsWith("#"))
                values.put(trimmed.substring(0, trimmed.indexOf('=')).strip(),
                        trimmed.substring(trimmed.indexOf('=') + 1).strip());
        }
        return values;
    }

    /**
     * Prism replaces $INST_JAVA and $INST_MC_DIR, then splits the command at spaces outside quotes.
     * Single quotes keep paths with spaces whole and, unlike double quotes, are stored in
     * instance.cfg as they are, so the text read back equals this one.
     */
    static String careCommand() {
        return "'$INST_JAVA' -jar '$INST_MC_DIR/" + TOOL + "' prelaunch '$INST_MC_DIR'";
    }

    private PrismMemoryRepair() {}
}
