// Stand-in for the Minecraft server API.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.ShapedRecipe;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

public final class Bukkit {
    private Bukkit() {}

    public static Player getPlayer(String name) { return StandInServer.current().player(name); }

    public static Player getPlayer(UUID id) {
        return StandInServer.current().online.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public static Collection<? extends Player> getOnlinePlayers() { return List.copyOf(StandInServer.current().online); }
    public static ConsoleCommandSender getConsoleSender() { return StandInServer.current().console; }
    public static Inventory createInventory(InventoryHolder owner, int size, String title) { return new Inventory(owner, size, title); }

    public static OfflinePlayer getOfflinePlayer(UUID id) {
        return StandInServer.current().known.values().stream().filter(player -> player.getUniqueId().equals(id))
                .map(OfflinePlayer.class::cast).findFirst().orElse(new OfflinePlayer() {
                    public UUID getUniqueId() { return id; }
                    public String getName() { return null; }
                });
    }

    public static boolean removeRecipe(NamespacedKey key) { return StandInServer.current().recipes.remove(key) != null; }

    public static boolean addRecipe(Recipe recipe) {
        // Only ShapedRecipe works here; any other Recipe throws ClassCastException, whereas
        // Bukkit.addRecipe accepts any recipe type.
        return StandInServer.current().recipes.putIfAbsent(((ShapedRecipe) recipe).getKey(), recipe) == null;
    }

    public static BukkitScheduler getScheduler() { return StandInServer.current().scheduler; }
}
