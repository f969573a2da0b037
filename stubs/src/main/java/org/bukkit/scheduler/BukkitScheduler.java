// Stand-in for the Minecraft server API.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class BukkitScheduler {
    /**
     * Queued until StandInServer.tick runs it, not run on the next server tick.
     */
    public void runTask(Plugin plugin, Runnable task) { StandInServer.current().tasks.add(task); }
}
