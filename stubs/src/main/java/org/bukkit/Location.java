// Stand-in for the Minecraft server API.
package org.bukkit;

/**
 * Empty, unlike Bukkit's, which holds a world and coordinates.
 */
public class Location {}
