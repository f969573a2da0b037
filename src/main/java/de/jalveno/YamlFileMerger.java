/*
 * Brings a YAML file in the data folder up to date from the jar's copy of the same resource. A
 * missing file is copied whole; an existing one only gains the leaf keys it lacks, so an owner's
 * values stay. removeKeys drops keys that are no longer used. Both methods write only when
 * something changed, and they turn an IOException into an UncheckedIOException.
 */
package de.jalveno;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Keeps bundled YAML files current without overwriting what the server owner changed. */
final class YamlFileMerger {
    private YamlFileMerger() {}

    /**
     * A missing file gets the bundled resource as it is, comments included, and counts 0. Otherwise
     * each leaf key the file lacks is added with its bundled value, and the count of added keys is
     * returned. A resource the jar lacks changes nothing.
     */
    static int mergeResource(JavaPlugin plugin, String resource, File destination) {
        YamlConfiguration bundled;
        try (InputStream stream = plugin.getResource(resource)) {
            // Checked before the existence test, so a resource the jar lacks never creates the
            // file.
            if (stream == null) return 0;
            if (!destination.exists()) {
                plugin.saveResource(resource, false);
                return 0;
            }
            // Parsed inside the try so it is read before the stream closes.
            bundled = YamlConfiguration.loadConfiguration(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        YamlConfiguration current = YamlConfiguration.loadConfiguration(destination);
        int added = 0;
        for (String key : bundled.getKeys(true)) {
            // getKeys(true) lists sections and their leaves. Sections are skipped, so a partly
            // present section is completed key by key: a file with only hearts.start 7 keeps 7 and
            // gains hearts.maximum 20.
            if (bundled.isConfigurationSection(key) || current.contains(key)) continue;
            current.set(key, bundled.get(key));
            added++;
        }
        // An unchanged file is not rewritten.
        if (added > 0) save(current, destination);
        return added;
    }

    /** Removes the keys that are present and saves only when one was removed. */
    static void removeKeys(File file, String... keys) {
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        boolean removed = false;
        for (String key : keys) {
            if (!configuration.contains(key)) continue;
            // Setting null removes the key from the configuration.
            configuration.set(key, null);
            removed = true;
        }
        if (removed) save(configuration, file);
    }

    private static void save(YamlConfiguration configuration, File file) {
        try {
            configuration.save(file);
        } catch (IOException exception) {
            throw new UncheckedIOException("Could not save " + file, exception);
        }
    }
}
