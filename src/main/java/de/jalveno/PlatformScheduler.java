/*
 * Decides once, at construction, whether a Folia class is on the classpath. runFor then queues the
 * task on the player's own scheduler under Folia, or on the global Bukkit scheduler otherwise.
 */
package de.jalveno;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs player tasks on Folia's entity scheduler when present, else on the main thread. Either way
 * the task is deferred, never run inline.
 */
public final class PlatformScheduler {
    private final JavaPlugin plugin;
    private final boolean folia;

    public PlatformScheduler(JavaPlugin plugin) {
        this.plugin = plugin;
        this.folia = classExists("io.papermc.paper.threadedregions.RegionizedServer");
    }

    public boolean isFolia() { return folia; }

    public void runFor(Player player, Runnable runnable) {
        // The null is the retired callback, so if the player is gone before the task runs, the
        // task is skipped and nothing else happens.
        if (folia) player.getScheduler().run(plugin, task -> runnable.run(), null);
        else Bukkit.getScheduler().runTask(plugin, runnable);
    }

    private static boolean classExists(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }
}
