// Stand-in for the Minecraft server API.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import standin.StandInServer;

public class Player implements CommandSender, OfflinePlayer, HumanEntity {
    private final String name;
    private final UUID uuid;
    private final boolean op;
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private final PlayerInventory inventory = new PlayerInventory();
    private final EntityScheduler scheduler = new EntityScheduler();
    private double health = 20;
    private GameMode gameMode = GameMode.SURVIVAL;

    /** The same name always gets the same UUID, as on a server in offline mode. */
    public Player(String name, boolean op) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.op = op;
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? maxHealth : null; }
    public boolean isDead() { return health <= 0; }
    public double getHealth() { return health; }
    /**
     * Any value is kept here, while Bukkit throws when health is below zero or above the maximum.
     */
    public void setHealth(double health) { this.health = health; }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode mode) { gameMode = mode; }
    public PlayerInventory getInventory() { return inventory; }
    public World getWorld() { return StandInServer.current().world; }
    public Location getLocation() { return new Location(); }
    public void openInventory(Inventory inventory) { StandInServer.current().open.put(this, inventory); }
    public void closeInventory() { StandInServer.current().open.remove(this); }
    public Player getKiller() { return StandInServer.current().killers.get(this); }
    public EntityScheduler getScheduler() { return scheduler; }

    public void kickPlayer(String message) {
        StandInServer.current().print(name, "kicked: " + message);
        StandInServer.current().quit(name);
    }

    @Override public void sendMessage(String message) { StandInServer.current().print(name, message); }

    @Override
    public boolean hasPermission(String permission) {
        // Ops pass every check here, even for permissions whose default is false, which Bukkit
        // denies to ops too.
        return op || StandInServer.current().defaultPermissions.contains(permission);
    }
}
