// Stand-in for the Minecraft server API.
package org.bukkit.inventory.meta;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private String displayName;
    private List<String> lore;
    private Integer customModelData;
    private Map<Enchantment, Integer> enchants = new HashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private Map<NamespacedKey, Object> data = new HashMap<>();

    public void setDisplayName(String name) { displayName = name; }
    public String getDisplayName() { return displayName; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
    /**
     * Bukkit returns a mutable copy, while this list is unmodifiable.
     */
    public List<String> getLore() { return lore; }
    public void setCustomModelData(Integer data) { customModelData = data; }
    public void addItemFlags(ItemFlag... itemFlags) { flags.addAll(Arrays.asList(itemFlags)); }
    public PersistentDataContainer getPersistentDataContainer() { return new PersistentDataContainer(data); }

    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        // The level restriction flag is ignored, while Bukkit rejects a level outside the
        // enchantment's range unless the flag is set, and then returns false.
        return !Integer.valueOf(level).equals(enchants.put(enchantment, level));
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new HashMap<>(enchants);
            copy.flags = EnumSet.copyOf(flags);
            copy.data = new HashMap<>(data);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    private List<Object> fields() { return Arrays.asList(displayName, lore, customModelData, enchants, flags, data); }
    @Override public boolean equals(Object other) { return other instanceof ItemMeta meta && fields().equals(meta.fields()); }
    @Override public int hashCode() { return fields().hashCode(); }
    @Override public String toString() { return fields().toString(); }
}
