// Stand-in for the Minecraft server API.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, RED_DYE, NETHER_STAR, ARROW, BARRIER, PLAYER_HEAD, DIAMOND_BLOCK, GOLD_BLOCK, TOTEM_OF_UNDYING, NETHERITE_INGOT;

    public static Material matchMaterial(String name) {
        try {
            // Spaces are not turned into underscores, unlike Bukkit's matchMaterial.
            return valueOf(name.toUpperCase(Locale.ROOT).replaceFirst("^MINECRAFT:", ""));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public boolean isAir() { return this == AIR; }
}
