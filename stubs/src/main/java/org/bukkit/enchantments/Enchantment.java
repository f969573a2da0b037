// Stand-in for the Minecraft server API.
package org.bukkit.enchantments;

public enum Enchantment { UNBREAKING }
