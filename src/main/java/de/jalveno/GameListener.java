/*
 * Connects server events to the plugin's heart, item and menu managers. Joins and deaths go
 * straight to plugin.hearts(). Right-clicks with a heart or revive item are handled here. Clicks
 * in any inventory held by a MenuHolder are always cancelled, then dispatched by menu type and
 * slot. Reviving takes two events: using a revive item only opens the revive menu, and a later
 * click in that menu needs a revive item in the main hand, which is used up only if the revive
 * succeeds.
 */
package de.jalveno;

import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

/** Joins, deaths, use of heart and revive items, and clicks in the plugin's menus. */
public final class GameListener implements Listener {
    private final SimplelifestealPlugin plugin;

    public GameListener(SimplelifestealPlugin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        plugin.hearts().handleJoin(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // getKiller is null when no player got the kill, and processDeath receives that null as it
        // is; the tests use such a death to check lose-on-non-player-death.
        plugin.hearts().processDeath(victim, victim.getKiller());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Left clicks and physical actions never use an item; only right-clicks in the air or on a
        // block do.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        if (plugin.items().isHeart(item)) {
            // Cancelled so the click has no other effect with the item.
            event.setCancelled(true);
            // A player at the maximum keeps the item.
            if (!plugin.hearts().canReceiveHeart(player)) {
                plugin.messages().send(player, "heart-max", Map.of("max", plugin.hearts().maximum()));
                return;
            }
            // One is taken off the used stack before the heart is added. With a stack of 2, one
            // stays, and a later use at the maximum leaves that one untouched.
            item.setAmount(item.getAmount() - 1);
            // addHearts returns the new total, which the message shows against the maximum, e.g.
            // 11/20.
            int hearts = plugin.hearts().addHearts(player, 1);
            plugin.messages().send(player, "heart-used", Map.of("hearts", hearts, "max", plugin.hearts().maximum()));
        } else if (plugin.items().isRevive(item)) {
            event.setCancelled(true);
            plugin.menus().openRevive(player);
        }
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // An inventory without a MenuHolder is not one of these menus and is left to the server.
        if (!(event.getInventory().getHolder() instanceof MenuHolder holder)) return;
        // Menu items can never be taken out, and only clicks in the menu itself act.
        event.setCancelled(true);
        // The cancel above comes first, so even a click by a non-player cannot move menu items.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        int slot = event.getRawSlot();
        // Raw slots number the top inventory first. A slot at or past its size is in the clicker's
        // own inventory, and a click outside the window gives a negative slot; both are ignored.
        if (slot < 0 || slot >= event.getInventory().getSize()) return;
        switch (holder.type()) {
            // The slots are the ones MenuManager fills.
            case RECIPES -> {
                if (slot == 11) plugin.menus().openRecipe(player, "heart");
                else if (slot == 15) plugin.menus().openRecipe(player, "revive");
            }
            case RECIPE_DETAIL -> {
                if (slot == 40) plugin.menus().openRecipes(player);
            }
            // Any slot in the revive menu goes to revive, which reads the target from the clicked
            // item.
            case REVIVE -> revive(player, event.getCurrentItem());
        }
    }

    private void revive(Player player, ItemStack clicked) {
        // Null when the clicked item names no revive target, such as an empty slot; nothing
        // happens then.
        UUID target = plugin.menus().reviveTarget(clicked);
        ItemStack hand = player.getInventory().getItemInMainHand();
        // The revive item is used up only when the revive succeeds.
        if (target == null || !plugin.items().isRevive(hand) || !plugin.hearts().revive(target)) return;
        hand.setAmount(hand.getAmount() - 1);
        // Read after the revive so the message shows the restored count, 5 hearts in the tests.
        PlayerState state = plugin.store().get(target);
        plugin.messages().send(player, "revived", Map.of("player", state.lastName(), "hearts", state.hearts()));
        // Closing ends the menu, so the same click cannot revive twice.
        player.closeInventory();
    }
}
