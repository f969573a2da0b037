// Stand-in for the Minecraft server API.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
