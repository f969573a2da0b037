/*
 * Registers the heart and revive shaped recipes from config entries under crafting.<type>. Rows
 * come from shape and symbol-to-material pairs from ingredients; register checks both before
 * adding the recipe to Bukkit. Both lookups are public, so other code can read the same configured
 * layout. registerAll clears the old recipes first, so it can run again on reload.
 */
package de.jalveno;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ShapedRecipe;

/** Reads the text-based shaped recipe configuration and registers Bukkit recipes. */
public final class RecipeManager {
    private final SimplelifestealPlugin plugin;
    private final ItemManager items;
    private final NamespacedKey heartKey;
    private final NamespacedKey reviveKey;

    public RecipeManager(SimplelifestealPlugin plugin, ItemManager items) {
        this.plugin = plugin; this.items = items;
        this.heartKey = new NamespacedKey(plugin, "heart");
        this.reviveKey = new NamespacedKey(plugin, "revive");
    }

    /**
     * Removing both keys first lets a reload register the same keys again; a recipe that is
     * disabled or invalid stays removed afterwards.
     */
    public void registerAll() {
        Bukkit.removeRecipe(heartKey);
        Bukkit.removeRecipe(reviveKey);
        register("heart", heartKey);
        register("revive", reviveKey);
    }

    /**
     * A LinkedHashMap keeps the configured key order. A missing section yields an empty map rather
     * than null.
     */
    public Map<Character, Material> ingredients(String type) {
        Map<Character, Material> result = new LinkedHashMap<>();
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("crafting." + type + ".ingredients");
        if (section == null) return result;
        for (String key : section.getKeys(false)) {
            // Only one-character keys can match a shape cell, so keys like "AB" are dropped.
            if (key.length() != 1) continue;
            Material material = Material.matchMaterial(section.getString(key, ""));
            // Names that match no material, and air, are skipped; the symbol then counts as
            // missing in register.
            if (material == null || material.isAir()) continue;
            result.put(key.charAt(0), material);
        }
        return result;
    }

    public List<String> shape(String type) {
        return plugin.getConfig().getStringList("crafting." + type + ".shape");
    }

    private void register(String type, NamespacedKey key) {
        if (!plugin.getConfig().getBoolean("crafting." + type + ".enabled", true)) return;
        List<String> shape = shape(type);
        // The grid must be exactly 3x3; two rows, or a row of length 2, log a warning and add
        // nothing.
        if (shape.size() != 3 || shape.stream().anyMatch(row -> row.length() != 3)) {
            plugin.getLogger().warning("Recipe crafting." + type + " requires exactly three rows of three characters.");
            return;
        }
        // Any type other than "heart" produces the revive item.
        ShapedRecipe recipe = new ShapedRecipe(key, type.equals("heart") ? items.heart(1) : items.revive(1));
        recipe.shape(shape.toArray(String[]::new));

        Map<Character, Material> ingredients = ingredients(type);
        // Rows are joined and scanned cell by cell, e.g. ["DND","NHN","DND"] becomes "DNDNHNDND".
        // A repeated symbol just sets the same ingredient again. One unmapped symbol aborts the
        // whole recipe before Bukkit.addRecipe.
        for (char symbol : String.join("", shape).toCharArray()) {
            if (symbol == ' ') continue; // Blank cells are allowed.
            Material material = ingredients.get(symbol);
            if (material == null) {
                plugin.getLogger().warning("Ingredient '" + symbol + "' is missing from crafting." + type + ".ingredients.");
                return;
            }
            recipe.setIngredient(symbol, material);
        }
        Bukkit.addRecipe(recipe);
    }
}
