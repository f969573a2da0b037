/*
 * Applies the heart rules to online players: state is read or created through DataStore, every
 * change is written with store.put, and the heart count is mirrored onto the player's max-health
 * attribute at two health points per heart. A death removes hearts from the victim, eliminates at
 * zero and may reward a PvP killer, subject to a per-pair cooldown held in recentKills. eliminate,
 * broadcast and revive route player-affecting work through PlatformScheduler.runFor, while
 * handleEliminatedLogin acts directly. reload rebuilds the limits from config into a volatile
 * field so other threads see the replacement.
 */
package de.jalveno;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;

public final class HeartService {
    private final SimplelifestealPlugin plugin;
    private final DataStore store;
    private final PlatformScheduler scheduler;
    /**
     * Maps "killerUuid:victimUuid" to the time, in milliseconds, of the last kill seen for that
     * pair.
     */
    private final Map<String, Long> recentKills = new ConcurrentHashMap<>();
    private volatile HeartRules rules;

    public HeartService(SimplelifestealPlugin plugin, DataStore store, PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.store = store;
        this.scheduler = scheduler;
        reload();
    }

    public void reload() {
        // Clamps the values so the HeartRules constructor cannot throw, e.g. minimum 5 and maximum
        // 3 become the range 5 to 5.
        int minimum = Math.max(1, plugin.getConfig().getInt("hearts.minimum", 1));
        int maximum = Math.max(minimum, plugin.getConfig().getInt("hearts.maximum", 20));
        rules = new HeartRules(minimum, maximum);
    }

    public PlayerState state(Player player) {
        // The start value is clamped into the living range (start 30 with maximum 20 gives 20) and
        // is used only when no record exists yet.
        int starting = rules.clampLiving(plugin.getConfig().getInt("hearts.start", 10));
        return store.getOrCreate(player.getUniqueId(), player.getName(), starting);
    }

    public int hearts(Player player) { return state(player).hearts(); }

    public void handleJoin(Player player) {
        PlayerState state = state(player);
        // Persists a newly created record or a refreshed name from state().
        store.put(player.getUniqueId(), state);
        if (state.eliminated()) handleEliminatedLogin(player);
        else applyHealth(player, state.hearts());
    }

    public void applyHealth(Player player, int hearts) {
        AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
        if (attribute == null) return;
        // Two health points per heart, with a floor of 2.0 so zero hearts still leaves one heart
        // of max health.
        double health = Math.max(2.0, hearts * 2.0);
        attribute.setBaseValue(health);
        // Lowering the max alone would leave current health above it, so current health is cut to
        // the new max.
        if (!player.isDead() && player.getHealth() > health) player.setHealth(health);
    }

    /**
     * Writes a fresh state with eliminated set to false, so this also clears an elimination,
     * without changing the game mode.
     */
    public void setHearts(Player player, int requested) {
        int value = rules.clampLiving(requested);
        PlayerState updated = new PlayerState(value, false, player.getName());
        store.put(player.getUniqueId(), updated);
        applyHealth(player, value);
    }

    public int addHearts(Player player, int amount) {
        PlayerState current = state(player);
        int value = rules.add(current.hearts(), amount);
        // Like setHearts, this stores eliminated as false.
        store.put(player.getUniqueId(), new PlayerState(value, false, player.getName()));
        applyHealth(player, value);
        return value;
    }

    public int removeHearts(Player player, int amount) {
        PlayerState current = state(player);
        int value = rules.removeOrEliminate(current.hearts(), amount);
        // 0 from removeOrEliminate means the result fell below the minimum.
        if (value == 0) {
            eliminate(player);
            return 0;
        }
        // withHearts keeps the other fields of the stored record and only the name is refreshed.
        store.put(player.getUniqueId(), current.withHearts(value).withName(player.getName()));
        applyHealth(player, value);
        return value;
    }

    public boolean canReceiveHeart(Player player) {
        PlayerState state = state(player);
        return !state.eliminated() && hearts(player) < rules.maximum();
    }

    public void processDeath(Player victim, Player killer) {
        // A self-kill counts as a non-player death and never earns a reward.
        boolean pvp = killer != null && !killer.getUniqueId().equals(victim.getUniqueId());
        // The newer key wins when present; the older lose-on-natural-death key, default true, is
        // consulted only if it is absent.
        boolean loseOnNonPlayerDeath = plugin.getConfig().contains("hearts.lose-on-non-player-death")
                ? plugin.getConfig().getBoolean("hearts.lose-on-non-player-death")
                : plugin.getConfig().getBoolean("hearts.lose-on-natural-death", true);
        if (!rules.losesHeartOnDeath(pvp, loseOnNonPlayerDeath)) return;

        int loss = Math.max(0, plugin.getConfig().getInt("hearts.loss-on-death", 1));
        int remaining = removeHearts(victim, loss);
        // The "lost" message goes out only if the victim survives; elimination sends a broadcast
        // instead.
        if (remaining > 0) plugin.messages().send(victim, "lost",
                Map.of("hearts", remaining, "max", rules.maximum()));

        // The killer is rewarded only after the victim's loss has been applied and only if the
        // cooldown allows it.
        if (pvp && allowKillReward(killer, victim)) {
            int gain = Math.max(0, plugin.getConfig().getInt("hearts.gain-on-player-kill", 1));
            int newAmount = addHearts(killer, gain);
            plugin.messages().send(killer, "gained", Map.of("player", victim.getName(),
                    "hearts", newAmount, "max", rules.maximum()));
        }
    }

    public void eliminate(Player player) {
        store.put(player.getUniqueId(), new PlayerState(0, true, player.getName()));
        broadcast("eliminated", Map.of("player", player.getName()));
        // Compared in upper case; any mode other than SPECTATOR or KICK leaves the player in game
        // with only the stored state and the broadcast.
        String mode = plugin.getConfig().getString("elimination.mode", "KICK").toUpperCase();
        if (mode.equals("SPECTATOR")) scheduler.runFor(player, () -> player.setGameMode(GameMode.SPECTATOR));
        else if (mode.equals("KICK")) scheduler.runFor(player, () ->
                player.kickPlayer(plugin.messages().text("eliminated-kick")));
    }

    /**
     * Returns false for unknown or not-eliminated UUIDs. An offline player is updated only in the
     * store, and handleJoin applies the health on the next login.
     */
    public boolean revive(UUID uuid) {
        PlayerState current = store.get(uuid);
        if (current == null || !current.eliminated()) return false;
        int reviveHearts = rules.clampLiving(plugin.getConfig().getInt("elimination.revive-hearts", 5));
        PlayerState updated = new PlayerState(reviveHearts, false, current.lastName());
        store.put(uuid, updated);
        Player online = Bukkit.getPlayer(uuid);
        if (online != null) {
            scheduler.runFor(online, () -> {
                applyHealth(online, reviveHearts);
                // Only a spectator is switched back to survival; other game modes stay as they
                // are.
                if (online.getGameMode() == GameMode.SPECTATOR) online.setGameMode(GameMode.SURVIVAL);
                plugin.messages().send(online, "revived", Map.of("player", online.getName(), "hearts", reviveHearts));
            });
        }
        return true;
    }

    public void handleEliminatedLogin(Player player) {
        String mode = plugin.getConfig().getString("elimination.mode", "KICK").toUpperCase();
        // Runs directly on the calling thread, unlike eliminate, which goes through the scheduler.
        if (mode.equals("KICK")) player.kickPlayer(plugin.messages().text("eliminated-kick"));
        else if (mode.equals("SPECTATOR")) player.setGameMode(GameMode.SPECTATOR);
    }

    public int maximum() { return rules.maximum(); }

    private boolean allowKillReward(Player killer, Player victim) {
        // Seconds converted to milliseconds, e.g. 300 gives 300000; 0 or a negative value disables
        // the check.
        long cooldown = Math.max(0, plugin.getConfig().getLong("hearts.prevent-farming-same-player-seconds", 300)) * 1000;
        if (cooldown == 0) return true;
        String key = killer.getUniqueId() + ":" + victim.getUniqueId();
        long now = System.currentTimeMillis();
        // The kill time is recorded even when the reward is refused, so repeated kills push the
        // window forward: with 300 seconds, kills at 0 s and 200 s reward only the first, and the
        // next reward is possible from 500 s.
        Long previous = recentKills.put(key, now);
        return previous == null || now - previous >= cooldown;
    }

    private void broadcast(String key, Map<String, ?> replacements) {
        for (Player online : Bukkit.getOnlinePlayers()) {
            // Each player's copy is sent through the scheduler for that player; the console line
            // is sent immediately.
            scheduler.runFor(online, () -> plugin.messages().send(online, key, replacements));
        }
        Bukkit.getConsoleSender().sendMessage(plugin.messages().prefix() + plugin.messages().text(key, replacements));
    }
}
