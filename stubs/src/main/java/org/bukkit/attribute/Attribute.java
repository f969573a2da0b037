// Stand-in for the Minecraft server API.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
