// Stand-in for the Minecraft server API.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

import standin.StandInServer;

public class World {
    /**
     * Only records the drop, where Bukkit spawns an item entity.
     */
    public void dropItemNaturally(Location location, ItemStack item) { StandInServer.current().print("world", "dropped " + item); }
}
