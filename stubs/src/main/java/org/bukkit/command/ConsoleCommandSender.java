// Stand-in for the Minecraft server API.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {}
