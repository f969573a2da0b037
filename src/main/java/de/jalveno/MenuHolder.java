/*
 * Tags an inventory with the menu kind that GameListener switches on. The holder is built first
 * and given its inventory after creation, so getInventory returns null until inventory(...) is
 * called.
 */
package de.jalveno;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** Marks an inventory as one of this plugin's menus, so clicks in it can be routed. */
public final class MenuHolder implements InventoryHolder {
    public enum Type { RECIPES, RECIPE_DETAIL, REVIVE }

    private final Type type;
    private final String recipe;
    private Inventory inventory;

    public MenuHolder(Type type, String recipe) {
        this.type = type;
        this.recipe = recipe;
    }

    /** Set right after Bukkit.createInventory, which needs the holder first. */
    public void inventory(Inventory inventory) { this.inventory = inventory; }

    @Override
    public Inventory getInventory() { return inventory; }

    public Type type() { return type; }
}
