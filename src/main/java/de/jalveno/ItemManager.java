/*
 * Builds the plugin's heart and revive items and recognizes them later by a string tag stored
 * under the item_type key in each item's persistent data container, not by material or display
 * name. Appearance comes from config (material, custom model data, glow), and the name and lore
 * come from localized Messages lookups. Both public factories and both checks funnel into
 * customItem and type.
 */
package de.jalveno;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ItemManager {
    private final SimplelifestealPlugin plugin;
    private final NamespacedKey itemTypeKey;

    public ItemManager(SimplelifestealPlugin plugin) {
        this.plugin = plugin;
        this.itemTypeKey = new NamespacedKey(plugin, "item_type");
    }

    public ItemStack heart(int amount) { return customItem("heart", "heart", amount); }
    public ItemStack revive(int amount) { return customItem("revive", "revive", amount); }
    public boolean isHeart(ItemStack item) { return hasType(item, "heart"); }
    public boolean isRevive(ItemStack item) { return hasType(item, "revive"); }

    public String type(ItemStack item) {
        // Returns null for null items, items without meta, or meta without the tag.
        if (item == null || !item.hasItemMeta()) return null;
        return item.getItemMeta().getPersistentDataContainer().get(itemTypeKey, PersistentDataType.STRING);
    }

    /**
     * A material that is unknown or air falls back, with a warning, to the default for the type;
     * every type other than "heart" defaults to NETHER_STAR.
     */
    public Material configuredMaterial(String type) {
        String raw = plugin.getConfig().getString("items." + type + ".material",
                type.equals("heart") ? "RED_DYE" : "NETHER_STAR");
        Material material = Material.matchMaterial(raw);
        if (material != null && !material.isAir()) return material;
        plugin.getLogger().warning("Invalid material for items." + type + ": " + raw);
        return type.equals("heart") ? Material.RED_DYE : Material.NETHER_STAR;
    }

    private ItemStack customItem(String path, String type, int amount) {
        // Amounts below 1 become a stack of 1.
        ItemStack item = new ItemStack(configuredMaterial(path), Math.max(1, amount));
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.messages().text("items." + path + ".name"));
        List<String> lore = new ArrayList<>(plugin.messages().lines("items." + path + ".lore",
                Map.of("max", plugin.getConfig().getInt("hearts.maximum", 20))));
        meta.setLore(lore);
        int modelData = plugin.getConfig().getInt("items." + path + ".custom-model-data", 0);
        // 0 or a negative value leaves the custom model data unset.
        if (modelData > 0) meta.setCustomModelData(modelData);
        if (plugin.getConfig().getBoolean("items." + path + ".glow", true)) {
            // The hidden Unbreaking enchantment produces the enchantment glint without showing an
            // enchantment line.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }
        // This tag is what isHeart and isRevive compare against.
        meta.getPersistentDataContainer().set(itemTypeKey, PersistentDataType.STRING, type);
        item.setItemMeta(meta);
        return item;
    }

    private boolean hasType(ItemStack item, String expected) {
        return expected.equals(type(item));
    }
}
