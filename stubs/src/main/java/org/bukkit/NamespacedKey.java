// Stand-in for the Minecraft server API.
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        // Any key is kept here, while Bukkit throws for invalid key characters.
        this.key = key;
    }

    @Override public boolean equals(Object other) { return other instanceof NamespacedKey that && toString().equals(that.toString()); }
    @Override public int hashCode() { return toString().hashCode(); }
    @Override public String toString() { return namespace + ":" + key; }
}
