// Stand-in for the Minecraft server API.
package io.papermc.paper.threadedregions.scheduler;

/**
 * Empty, unlike Paper's, which offers cancel.
 */
public interface ScheduledTask {}
