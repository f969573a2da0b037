/*
 * Builds three chest menus: a recipe overview, a single-recipe detail view and a revive picker.
 * Each is owned by a MenuHolder whose type, plus the recipe type for the detail view, tells click
 * handling which menu it is. The holder gets its inventory after creation because the inventory
 * needs the holder to exist. Revive heads carry the target's UUID under the revive_target key, and
 * reviveTarget reads it back from a clicked item.
 */
package de.jalveno;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public final class MenuManager {
    /**
     * Slots of a 9-wide chest forming a 3x3 block: columns 1 to 3 of rows 1 to 3, read row by row.
     */
    private static final int[] GRID = {10, 11, 12, 19, 20, 21, 28, 29, 30};
    private final SimplelifestealPlugin plugin;
    private final NamespacedKey targetKey;

    public MenuManager(SimplelifestealPlugin plugin) {
        this.plugin = plugin;
        this.targetKey = new NamespacedKey(plugin, "revive_target");
    }

    public void openRecipes(Player player) {
        MenuHolder holder = new MenuHolder(MenuHolder.Type.RECIPES, "");
        Inventory inventory = Bukkit.createInventory(holder, 27, plugin.messages().text("menu.recipes-title"));
        holder.inventory(inventory);
        // Slots 11 and 15 sit in the middle row of the 27-slot chest; a disabled recipe leaves its
        // slot empty.
        if (plugin.getConfig().getBoolean("crafting.heart.enabled", true))
            inventory.setItem(11, plugin.items().heart(1));
        if (plugin.getConfig().getBoolean("crafting.revive.enabled", true))
            inventory.setItem(15, plugin.items().revive(1));
        player.openInventory(inventory);
    }

    public void openRecipe(Player player, String type) {
        MenuHolder holder = new MenuHolder(MenuHolder.Type.RECIPE_DETAIL, type);
        // Every type other than "heart" is treated as revive, both for the title and for the
        // result item.
        String titleKey = type.equals("heart") ? "menu.heart-recipe-title" : "menu.revive-recipe-title";
        Inventory inventory = Bukkit.createInventory(holder, 45, plugin.messages().text(titleKey));
        holder.inventory(inventory);
        List<String> shape = plugin.recipes().shape(type);
        Map<Character, Material> ingredients = plugin.recipes().ingredients(type);
        // Only a three-row shape is drawn. index is the first grid slot of each row, so a short row
        // leaves the rest of its grid row empty, as do characters without an ingredient.
        if (shape.size() == 3) {
            int index = 0;
            for (String row : shape) {
                for (int column = 0; column < Math.min(3, row.length()); column++) {
                    Material material = ingredients.get(row.charAt(column));
                    if (material != null) inventory.setItem(GRID[index + column], new ItemStack(material));
                }
                index += 3;
            }
        }
        // The arrow at slot 24 points to the result at 25, and the back button sits at 40 in the
        // bottom row.
        inventory.setItem(24, named(Material.ARROW, plugin.messages().text("menu.result")));
        inventory.setItem(25, type.equals("heart") ? plugin.items().heart(1) : plugin.items().revive(1));
        inventory.setItem(40, named(Material.BARRIER, plugin.messages().text("menu.back")));
        player.openInventory(inventory);
    }

    public void openRevive(Player player) {
        List<Map.Entry<UUID, PlayerState>> eliminated = plugin.store().eliminatedPlayers();
        if (eliminated.isEmpty()) {
            plugin.messages().send(player, "no-eliminated-players");
            return;
        }
        MenuHolder holder = new MenuHolder(MenuHolder.Type.REVIVE, "");
        // Rounds the entry count up to a whole number of 9-slot rows, between 9 and 54, e.g. 10
        // eliminated players give (10+8)/9 = 2 rows, so 18 slots, and 60 are capped at 54.
        int size = Math.min(54, Math.max(9, ((Math.min(54, eliminated.size()) + 8) / 9) * 9));
        Inventory inventory = Bukkit.createInventory(holder, size, plugin.messages().text("menu.revive-title"));
        holder.inventory(inventory);
        // Only the first size entries are shown, in the name order from eliminatedPlayers.
        for (int i = 0; i < Math.min(size, eliminated.size()); i++) {
            Map.Entry<UUID, PlayerState> entry = eliminated.get(i);
            ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            meta.setDisplayName(Messages.color("&a" + entry.getValue().lastName()));
            meta.setLore(List.of(plugin.messages().text("menu.revive-click")));
            OfflinePlayer offline = Bukkit.getOfflinePlayer(entry.getKey());
            // The UUID lookup gives the head the player's skin, even for players who are offline.
            meta.setOwningPlayer(offline);
            // The UUID string travels with the item, so the click does not depend on the display
            // name.
            meta.getPersistentDataContainer().set(targetKey, PersistentDataType.STRING, entry.getKey().toString());
            skull.setItemMeta(meta);
            inventory.setItem(i, skull);
        }
        player.openInventory(inventory);
    }

    public UUID reviveTarget(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        String raw = item.getItemMeta().getPersistentDataContainer().get(targetKey, PersistentDataType.STRING);
        // Returns null when the tag is absent or is not a valid UUID.
        try { return raw == null ? null : UUID.fromString(raw); } catch (IllegalArgumentException ignored) { return null; }
    }

    private ItemStack named(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(Messages.color(name));
        item.setItemMeta(meta);
        return item;
    }
}
