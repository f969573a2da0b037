/*
 * Executes the lifesteal and withdraw commands through one executor that also supplies tab
 * completion. onCommand dispatches on the command name and the first argument, checking
 * permissions in tiers: withdraw has its own checks, viewing hearts and recipes needs
 * lifesteal.use, and everything else needs lifesteal.admin. Heart changes go through the plugin's
 * heart service, and item grants and heart edits for online players run through the plugin
 * scheduler. Every handler returns true, so Bukkit never prints the plugin.yml usage text.
 */
package de.jalveno;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Handles all player, administrator and friendly-alias commands. */
public final class SimplelifestealCommand implements CommandExecutor, TabCompleter {
    private final SimplelifestealPlugin plugin;

    public SimplelifestealCommand(SimplelifestealPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // withdraw is checked before lifesteal.use, so it depends only on its own permission.
        if (command.getName().equalsIgnoreCase("withdraw")) return withdraw(sender, args);
        if (!sender.hasPermission("lifesteal.use")) return send(sender, "no-permission");
        if (args.length == 0) {
            if (sender instanceof Player player) {
                plugin.messages().send(sender, "hearts", Map.of("player", player.getName(), "hearts", plugin.hearts().hearts(player)));
                return true;
            }
            return help(sender);
        }
        String subcommand = args[0].toLowerCase(Locale.ROOT);
        if (subcommand.equals("help")) return help(sender);
        if (subcommand.equals("recipes") || subcommand.equals("craft")) {
            if (!(sender instanceof Player player)) return send(sender, "player-only");
            plugin.menus().openRecipes(player); return true;
        }
        if (subcommand.equals("hearts")) {
            // With a name the target is that online player; without one, a player targets
            // themselves and the console gets the not-found message with "?".
            Player target = args.length >= 2 ? Bukkit.getPlayer(args[1]) : sender instanceof Player player ? player : null;
            if (target == null) return notFound(sender, args.length >= 2 ? args[1] : "?");
            plugin.messages().send(sender, "hearts", Map.of("player", target.getName(), "hearts", plugin.hearts().hearts(target)));
            return true;
        }
        // Everything below needs admin. A non-admin typing an unknown subcommand gets
        // no-permission, while an admin gets help.
        if (!sender.hasPermission("lifesteal.admin")) return send(sender, "no-permission");
        return switch (subcommand) {
            case "reload" -> reload(sender);
            case "give" -> give(sender, args);
            case "set", "add", "remove" -> modify(sender, subcommand, args);
            case "revive" -> revive(sender, args);
            default -> help(sender);
        };
    }

    private boolean withdraw(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) return send(sender, "player-only");
        if (!sender.hasPermission("lifesteal.withdraw")) return send(sender, "no-permission");
        if (!plugin.getConfig().getBoolean("withdraw.enabled", true)) return send(sender, "withdraw-disabled");
        // No argument means one heart; zero, negative or non-numeric values are rejected.
        Integer amount = positiveInt(args.length == 0 ? "1" : args[0]);
        if (amount == null) return send(sender, "invalid-number");
        // The floor is at least 1 whatever the config says. Example: 10 hearts, minimum 2:
        // withdrawing 8 leaves 2 and succeeds, 9 would leave 1 and is refused.
        int minimum = Math.max(1, plugin.getConfig().getInt("withdraw.minimum-hearts-left", 2));
        int current = plugin.hearts().hearts(player);
        if (current - amount < minimum) {
            plugin.messages().send(sender, "withdraw-too-many", Map.of("minimum", minimum)); return true;
        }
        plugin.hearts().setHearts(player, current - amount);
        giveOrDrop(player, plugin.items().heart(amount));
        plugin.messages().send(sender, "withdrew", Map.of("amount", amount));
        return true;
    }

    private boolean reload(CommandSender sender) {
        plugin.reloadPlugin(); plugin.messages().send(sender, "reload"); return true;
    }

    private boolean give(CommandSender sender, String[] args) {
        if (args.length < 3) return help(sender);
        Player target = Bukkit.getPlayer(args[1]); if (target == null) return notFound(sender, args[1]);
        String item = args[2].toLowerCase(Locale.ROOT);
        if (!item.equals("heart") && !item.equals("revive")) return help(sender);
        Integer amount = positiveInt(args.length >= 4 ? args[3] : "1");
        if (amount == null) return send(sender, "invalid-number");
        // The grant runs through the player's scheduler task, and item-given is sent once the task
        // is handed over, not after it completes.
        plugin.scheduler().runFor(target, () -> giveOrDrop(target, item.equals("heart") ? plugin.items().heart(amount) : plugin.items().revive(amount)));
        plugin.messages().send(sender, "item-given");
        return true;
    }

    private boolean modify(CommandSender sender, String action, String[] args) {
        if (args.length < 3) return help(sender);
        Player target = Bukkit.getPlayer(args[1]); if (target == null) return notFound(sender, args[1]);
        // positiveInt rejects 0, so "set 0" is reported as an invalid number.
        Integer value = positiveInt(args[2]); if (value == null) return send(sender, "invalid-number");
        // The switch in onCommand passes only set, add or remove here, so the final else means
        // remove.
        plugin.scheduler().runFor(target, () -> {
            if (action.equals("set")) plugin.hearts().setHearts(target, value);
            else if (action.equals("add")) plugin.hearts().addHearts(target, value);
            else plugin.hearts().removeHearts(target, value);
        });
        plugin.messages().send(sender, "hearts-updated");
        return true;
    }

    private boolean revive(CommandSender sender, String[] args) {
        if (args.length < 2) return help(sender);
        UUID uuid = plugin.store().findByName(args[1]);
        // An unknown name and a failed revive both produce the same not-found message.
        if (uuid == null || !plugin.hearts().revive(uuid)) return notFound(sender, args[1]);
        // State is read again after revive so the message shows the stored name and heart count.
        PlayerState state = plugin.store().get(uuid);
        plugin.messages().send(sender, "revived", Map.of("player", state.lastName(), "hearts", state.hearts()));
        return true;
    }

    /**
     * addItem returns the stacks that did not fit; each is dropped at the player's feet with its
     * own inventory-full message.
     */
    private void giveOrDrop(Player player, ItemStack item) {
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(item);
        for (ItemStack leftover : leftovers.values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), leftover);
            plugin.messages().send(player, "inventory-full");
        }
    }

    private boolean help(CommandSender sender) {
        sender.sendMessage(plugin.messages().text("help.header"));
        for (String line : plugin.messages().lines("help.user")) sender.sendMessage(line);
        if (sender.hasPermission("lifesteal.admin"))
            for (String line : plugin.messages().lines("help.admin")) sender.sendMessage(line);
        return true;
    }

    private boolean send(CommandSender sender, String key) {
        plugin.messages().send(sender, key); return true;
    }

    private boolean notFound(CommandSender sender, String player) {
        plugin.messages().send(sender, "player-not-found", Map.of("player", player));
        return true;
    }

    /**
     * Yields null for anything not strictly positive: "3" gives 3, "0" or "-2" give null, and
     * "abc" or an int-overflowing "99999999999" throw NumberFormatException and give null.
     */
    private Integer positiveInt(String text) {
        try { int value = Integer.parseInt(text); return value > 0 ? value : null; }
        catch (NumberFormatException exception) { return null; }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // withdraw only suggests sample amounts for its single argument.
        if (command.getName().equalsIgnoreCase("withdraw"))
            return args.length == 1 ? List.of("1", "2", "5") : List.of();
        if (args.length == 1) {
            List<String> values = new ArrayList<>(List.of("help", "hearts", "recipes"));
            if (sender.hasPermission("lifesteal.admin"))
                values.addAll(List.of("give", "set", "add", "remove", "revive", "reload"));
            return filter(values, args[0]);
        }
        // Subcommands that need an online player complete from online names; revive completes from
        // stored names, so offline eliminated players can be found.
        if (args.length == 2 && List.of("hearts", "give", "set", "add", "remove").contains(args[0].toLowerCase(Locale.ROOT)))
            return filter(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
        if (args.length == 2 && args[0].equalsIgnoreCase("revive"))
            return filter(plugin.store().knownNames(), args[1]);
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) return filter(List.of("heart", "revive"), args[2]);
        return List.of();
    }

    /**
     * Case-insensitive prefix match; an empty input keeps every value.
     */
    private List<String> filter(List<String> values, String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lower)).toList();
    }
}
