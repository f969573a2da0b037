// Stand-in for the Minecraft server API.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

import standin.StandInServer;

public class EntityScheduler {
    /**
     * Retired is ignored here; Paper returns null for a removed entity.
     */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        ScheduledTask scheduled = new ScheduledTask() {};
        StandInServer.current().tasks.add(() -> task.accept(scheduled));
        return scheduled;
    }
}
