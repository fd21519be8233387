package com.renvovia.nightshiftcare.core;

import org.tomlj.Toml;
import org.tomlj.TomlArray;
import org.tomlj.TomlParseResult;
import org.tomlj.TomlTable;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads the mod ids that a Forge mod jar declares in its META-INF/mods.toml. */
public final class JarInspector {
    private JarInspector() {}

    /**
     * A readable jar without mods.toml declares no mod ids and gives an empty set. A file that is
     * not a zip, or a mods.toml that is not valid TOML, throws IOException.
     */
    public static Set<String> ids(Path jar) throws IOException {
        Set<String> ids = new TreeSet<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("META-INF/mods.toml");
            if (entry == null) return ids;
            TomlParseResult toml;
            try (InputStream input = zip.getInputStream(entry)) {
                toml = Toml.parse(input);
            }
            if (toml.hasErrors()) throw new IOException("Unreadable mods.toml: " + toml.errors().get(0).getMessage());
            TomlArray mods = toml.getArray("mods");
            for (int index = 0; mods != null && index < mods.size(); index++) {
                TomlTable mod = mods.getTable(index);
                if (mod.isString("modId")) ids.add(mod.getString("modId"));
            }
        } catch (RuntimeException ex) {
            throw new IOException("Unreadable mod jar", ex);
        }
        return ids;
    }
}
