/*
 * Resolves localized chat text from messages/<code>.yml in the plugin data folder, looking a key
 * up in the selected language first and in English second. The found text then has its
 * {placeholder} tokens substituted and its & color codes translated. reload must run before any
 * lookup: it merges bundled defaults into every supported language file, picks the configured
 * language and loads the YAML.
 */
package de.jalveno;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class Messages {
    public static final Set<String> SUPPORTED_LANGUAGES = Set.of("en", "de", "es", "fr", "ru", "tr", "it");

    private final JavaPlugin plugin;
    private YamlConfiguration selected;
    private YamlConfiguration fallback;
    private String language;

    public Messages(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        extractDefaults();
        String configured = plugin.getConfig().getString("language", "en").toLowerCase(Locale.ROOT);
        // The configured code is lowercased first, so "DE" is accepted as "de"; anything outside
        // the set becomes English, with a warning.
        language = SUPPORTED_LANGUAGES.contains(configured) ? configured : "en";
        if (!language.equals(configured)) {
            plugin.getLogger().warning("Unsupported language '" + configured + "'; falling back to English.");
        }
        fallback = load("en");
        // English shares the fallback instance instead of loading the same file twice.
        selected = language.equals("en") ? fallback : load(language);
    }

    public String text(String key, Map<String, ?> replacements) {
        String raw = selected.getString(key);
        // A key missing in both files yields a visible red "Missing message" text instead of null.
        if (raw == null) raw = fallback.getString(key, "&cMissing message: " + key);
        return color(replace(raw, replacements));
    }

    public String text(String key) {
        return text(key, Map.of());
    }

    public List<String> lines(String key) {
        return lines(key, Map.of());
    }

    public List<String> lines(String key, Map<String, ?> replacements) {
        List<String> raw = selected.getStringList(key);
        // An empty list in the selected language falls back to the whole English list, so a
        // language cannot blank out lore by setting it to an empty list.
        if (raw.isEmpty()) raw = fallback.getStringList(key);
        return raw.stream().map(line -> color(replace(line, replacements))).toList();
    }

    public void send(CommandSender target, String key) {
        target.sendMessage(prefix() + text(key));
    }

    public void send(CommandSender target, String key, Map<String, ?> replacements) {
        target.sendMessage(prefix() + text(key, replacements));
    }

    public String prefix() {
        // The prefix itself goes through text, so it gets the same fallback and color handling.
        return text("prefix");
    }

    public String language() {
        return language;
    }

    public static String color(String input) {
        // null becomes an empty string before the & codes are translated.
        return ChatColor.translateAlternateColorCodes('&', input == null ? "" : input);
    }

    /**
     * Plain literal replacement for each entry, e.g. "{hearts}/{max}" with hearts=3 and max=20
     * gives "3/20"; tokens without a replacement stay as written.
     */
    private String replace(String input, Map<String, ?> replacements) {
        String result = input;
        for (Map.Entry<String, ?> replacement : replacements.entrySet()) {
            result = result.replace("{" + replacement.getKey() + "}", String.valueOf(replacement.getValue()));
        }
        return result;
    }

    private YamlConfiguration load(String code) {
        return YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages/" + code + ".yml"));
    }

    /**
     * Adds keys from the bundled resource that each data-folder file lacks, removes the
     * update-downloaded key and logs how many keys were added.
     */
    private void extractDefaults() {
        for (String code : SUPPORTED_LANGUAGES) {
            String resource = "messages/" + code + ".yml";
            File destination = new File(plugin.getDataFolder(), resource);
            int added = YamlFileMerger.mergeResource(plugin, resource, destination);
            YamlFileMerger.removeKeys(destination, "update-downloaded");
            if (added > 0) {
                plugin.getLogger().info("Added " + added + " missing keys to " + resource + ".");
            }
        }
    }
}
