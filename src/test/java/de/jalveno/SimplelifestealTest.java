/*
 * Starts the real plugin on StandInServer in a temporary folder. Each test drives one feature
 * through commands, joins, kills, item use and menu clicks, then checks the messages sent, the
 * stored hearts, the files and the log. start writes config.yml before loading, because the plugin
 * reads and merges it during enable. run dispatches a command and ticks once so deferred tasks
 * run. A handler on the plugin's logger collects log messages for the assertions on warnings.
 */
package de.jalveno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Each job through the stand-in server, with the plug-in enabled from its plugin.yml. */
class SimplelifestealTest {
    /**
     * Turns the update check off so most tests make no network or file request.
     */
    private static final String QUIET = "updates:\n  enabled: false\n";
    private static final String NO_PERMISSION = "[Lifesteal] You do not have permission to do that.";
    private static final Logger LOGGER = Logger.getLogger("Simplelifesteal");

    @TempDir Path folder;
    /**
     * Thread-safe because the update check logs from its own thread while assertions read the
     * list.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    private StandInServer server;
    private SimplelifestealPlugin plugin;

    @BeforeEach void listen() { LOGGER.addHandler(handler); }

    @AfterEach void stop() {
        // plugin is null when the enable failed, as in the last test, so stop is skipped.
        if (plugin != null) server.stop();
        LOGGER.removeHandler(handler);
    }

    private File data(String name) { return folder.resolve("plugins/Simplelifesteal/" + name).toFile(); }

    /**
     * Written before the server loads the plugin, so enable sees this config and merges the
     * bundled defaults into it.
     */
    private void start(String config) throws Exception {
        Files.createDirectories(data("").toPath());
        Files.writeString(data("config.yml").toPath(), config);
        server = new StandInServer(folder.toFile());
        plugin = (SimplelifestealPlugin) server.load(getClass().getClassLoader());
    }

    private void run(String sender, String command) {
        server.dispatch(sender, command);
        // The tick runs tasks queued by the command, such as heart changes applied after the
        // confirmation message.
        server.tick();
    }

    private String last(String name) {
        List<String> sent = server.sent(name);
        // Null when the receiver has been sent nothing.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    /**
     * known is looked up by the lower-cased name, e.g. hearts("Bob") reads known.get("bob").
     */
    private int hearts(String name) { return plugin.store().get(server.known.get(name.toLowerCase()).getUniqueId()).hearts(); }

    private void await(Supplier<Boolean> condition) throws InterruptedException {
        // Polls up to 100 times 50 ms, about five seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 100 && !condition.get(); i++) Thread.sleep(50);
        assertTrue(condition.get());
    }

    @Test void enableMergesConfigAndRegistersEverything() throws Exception {
        // auto-download is a key the plugin drops, while hearts.maximum is missing and gets filled
        // in from the bundled config.
        start("hearts:\n  start: 7\nupdates:\n  enabled: false\n  auto-download: true\n");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data("config.yml"));
        assertEquals(7, config.getInt("hearts.start"));
        assertEquals(20, config.getInt("hearts.maximum"));
        assertFalse(config.contains("updates.auto-download"));
        assertTrue(data("messages/en.yml").isFile() && data("players.db").isFile());
        // One recipe each for the heart and revive items.
        assertEquals(2, server.recipes.size());
        server.join("Bob", false);
        run("Bob", "lifesteal");
        assertEquals("[Lifesteal] Bob has 7 hearts.", last("Bob"));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("Simplelifesteal 1.0.0 enabled (language: en")));
    }

    @Test void legacyPlayersYamlIsImportedAndDataSurvivesRestart() throws Exception {
        UUID dave = new Player("Dave", false).getUniqueId();
        Files.createDirectories(data("").toPath());
        // One valid entry and one key that is not a UUID, which must be skipped with a warning
        // rather than failing the import.
        Files.writeString(data("players.yml").toPath(), "players:\n  " + dave + ":\n    hearts: 4\n    name: Dave\n  bad: {}\n");
        start(QUIET);
        assertEquals(new PlayerState(4, false, "Dave"), plugin.store().get(dave));
        server.join("Dave", false);
        run("console", "lifesteal add Dave 2");
        // Restarting checks that the 4 + 2 = 6 hearts were stored in players.db, not only held in
        // memory.
        server.stop();
        start(QUIET);
        assertEquals(6, plugin.store().get(dave).hearts());
        assertTrue(log.contains("Invalid UUID in legacy players.yml: bad"));
    }

    @Test void joinAppliesHeartsAndKicksEliminatedPlayers() throws Exception {
        start(QUIET + "hearts:\n  start: 6\n");
        Player bob = server.join("Bob", false);
        // Six hearts give 6 × 2 = 12.0 base max health.
        assertEquals(12.0, bob.getAttribute(Attribute.MAX_HEALTH).getBaseValue());
        // Removing all 6 hearts eliminates Bob, and by default that kicks him.
        run("console", "lifesteal remove Bob 6");
        assertFalse(server.online.contains(bob));
        // Joining again while eliminated is refused with the kick message.
        server.join("Bob", false);
        assertFalse(server.online.contains(bob));
        assertEquals("kicked: You have lost all your hearts and are eliminated.", last("Bob"));
    }

    @Test void deathsMoveHeartsWithFarmingCooldown() throws Exception {
        start(QUIET);
        server.join("Alice", false);
        server.join("Bob", false);
        server.kill("Bob", "Alice");
        // The second kill costs Bob another heart, 10 to 8, but Alice only gained from the first
        // one, 10 to 11, because of the farming cooldown.
        server.kill("Bob", "Alice");
        assertEquals(8, hearts("Bob"));
        assertEquals(11, hearts("Alice"));
        assertEquals("[Lifesteal] You lost a heart! You now have 8/20 hearts.", last("Bob"));
        // Killing yourself still costs a heart, 11 to 10.
        server.kill("Alice", "Alice");
        assertEquals(10, hearts("Alice"));
        // Changed without a reload, so the setting is read at each death; a death without a killer
        // then keeps the hearts.
        plugin.getConfig().set("hearts.lose-on-non-player-death", false);
        server.kill("Alice", null);
        assertEquals(10, hearts("Alice"));
    }

    @Test void eliminationBroadcastsThenMakesSpectator() throws Exception {
        start(QUIET + "elimination:\n  mode: SPECTATOR\n");
        server.join("Alice", false);
        Player bob = server.join("Bob", false);
        // One heart left, so the next kill eliminates Bob.
        run("console", "lifesteal set Bob 1");
        server.kill("Bob", "Alice");
        // The console gets the broadcast at once, but Alice only after the next tick.
        assertEquals("[Lifesteal] Bob has lost all hearts and is eliminated!", last("console"));
        server.tick();
        assertEquals("[Lifesteal] Bob has lost all hearts and is eliminated!", last("Alice"));
        assertEquals(GameMode.SPECTATOR, bob.getGameMode());
        // In SPECTATOR mode the eliminated player stays online.
        assertTrue(server.online.contains(bob));
    }

    @Test void heartsOfSelfAndOthers() throws Exception {
        start(QUIET);
        server.join("Alice", false);
        server.join("Bob", false);
        // The lower-case name still finds Alice.
        run("Bob", "lifesteal hearts alice");
        assertEquals("[Lifesteal] Alice has 10 hearts.", last("Bob"));
        run("Bob", "lifesteal hearts Nobody");
        assertEquals("[Lifesteal] Player not found: Nobody", last("Bob"));
        run("console", "lifesteal hearts");
        // The console has no hearts of its own, so the name placeholder becomes ?.
        assertEquals("[Lifesteal] Player not found: ?", last("console"));
    }

    @Test void helpShowsAdminLinesOnlyToAdmins() throws Exception {
        start(QUIET);
        server.join("Alice", true);
        server.join("Bob", false);
        run("Bob", "lifesteal help");
        // An unknown subcommand also prints the help.
        run("Alice", "lifesteal unknown");
        // Bob sees 5 lines and admin Alice sees 9, ending with the reload line.
        assertEquals(5, server.sent("Bob").size());
        assertEquals(9, server.sent("Alice").size());
        assertEquals("/lifesteal reload - reload config and messages", last("Alice"));
    }

    @Test void recipeMenuOpensDetailAndGoesBack() throws Exception {
        // A custom heart shape, so the menu must show the configured grid and not the bundled one.
        start(QUIET + "crafting:\n  heart:\n    shape: [DG, GD, DG]\n");
        Player bob = server.join("Bob", false);
        run("Bob", "lifesteal craft");
        // Slot 15 opens the revive recipe.
        server.click("Bob", 15);
        assertEquals(Material.NETHERITE_INGOT, server.open.get(bob).getItem(11).getType());
        assertEquals(Material.DIAMOND_BLOCK, server.open.get(bob).getItem(10).getType());
        // Slot 25 is not a button, so only the click on 40 goes back to the list.
        server.click("Bob", 25);
        server.click("Bob", 40);
        assertEquals(MenuHolder.Type.RECIPES, ((MenuHolder) server.open.get(bob).getHolder()).type());
        // Slot 11 opens the heart recipe, whose custom shape shows a diamond block at slot 28.
        server.click("Bob", 11);
        assertEquals(Material.DIAMOND_BLOCK, server.open.get(bob).getItem(28).getType());
        // Every menu click is cancelled, so nothing reaches the player's inventory.
        assertNull(bob.getInventory().getItem(0));
        run("console", "lifesteal recipes");
        // Menus need a player, so the console is refused.
        assertEquals("[Lifesteal] Only players can use this.", last("console"));
    }

    @Test void badRecipesAreSkippedWithWarnings() throws Exception {
        // The heart shape has only two rows. The revive shape maps B to a material that does not
        // exist, which is reported as a missing ingredient.
        start(QUIET + "crafting:\n  heart:\n    shape: [AAA, AAA]\n  revive:\n    shape: [AAA, A B, AAA]\n"
                + "    ingredients:\n      A: DIAMOND_BLOCK\n      B: NO_SUCH_THING\n");
        // Both recipes fail, so none are registered.
        assertTrue(server.recipes.isEmpty());
        assertTrue(log.contains("Recipe crafting.heart requires exactly three rows of three characters."));
        assertTrue(log.contains("Ingredient 'B' is missing from crafting.revive.ingredients."));
    }

    @Test void giveHandsOutItems() throws Exception {
        start(QUIET);
        Player bob = server.join("Bob", false);
        run("console", "lifesteal give Bob revive 2");
        assertEquals("[Lifesteal] Item given.", last("console"));
        assertTrue(plugin.items().isRevive(bob.getInventory().getItem(0)));
        assertEquals(2, bob.getInventory().getItem(0).getAmount());
        // A count of 0 is rejected.
        run("console", "lifesteal give Bob heart 0");
        assertEquals("[Lifesteal] Please enter a positive whole number.", last("console"));
    }

    @Test void setAddRemoveApplyAfterTheConfirmation() throws Exception {
        start(QUIET);
        Player bob = server.join("Bob", false);
        // Dispatched without a tick, so the confirmation comes first while the stored hearts are
        // still 10.
        server.dispatch("console", "lifesteal set Bob 15");
        assertEquals("[Lifesteal] Hearts updated.", last("console"));
        assertEquals(10, hearts("Bob"));
        server.tick();
        // After the tick, 15 hearts give 30.0 max health.
        assertEquals(30.0, bob.getAttribute(Attribute.MAX_HEALTH).getBaseValue());
        // Integer.MAX_VALUE is capped at the maximum of 20.
        run("console", "lifesteal add Bob 2147483647");
        assertEquals(20, hearts("Bob"));
        run("console", "lifesteal remove Bob 19");
        assertEquals(1, hearts("Bob"));
    }

    @Test void reviveByNameWorksOffline() throws Exception {
        start(QUIET);
        server.join("Bob", false);
        // Bob is alive, so reviving him reports that he is not found.
        run("console", "lifesteal revive Bob");
        assertEquals("[Lifesteal] Player not found: Bob", last("console"));
        run("console", "lifesteal remove Bob 10");
        // Bob is offline after the kick, and the lower-case name still finds him.
        run("console", "lifesteal revive bob");
        assertEquals("[Lifesteal] Bob was revived with 5 hearts.", last("console"));
        Player bob = server.join("Bob", false);
        // On his next join the 5 restored hearts give 10.0 max health.
        assertEquals(10.0, bob.getAttribute(Attribute.MAX_HEALTH).getBaseValue());
    }

    @Test void reloadReadsTheChangedConfig() throws Exception {
        start(QUIET);
        server.join("Bob", false);
        // The file is rewritten while the server runs, with a maximum of 12.
        Files.writeString(data("config.yml").toPath(), QUIET + "hearts:\n  maximum: 12\n");
        run("console", "lifesteal reload");
        assertEquals("[Lifesteal] Configuration and messages reloaded.", last("console"));
        run("console", "lifesteal set Bob 15");
        // Setting 15 is capped at the reloaded maximum of 12.
        assertEquals(12, hearts("Bob"));
        // The reload merges the defaults again, so hearts.minimum is back in the file.
        assertEquals(1, YamlConfiguration.loadConfiguration(data("config.yml")).getInt("hearts.minimum"));
    }

    @Test void withdrawKeepsTheMinimumAndDropsOverflow() throws Exception {
        start(QUIET);
        Player bob = server.join("Bob", false);
        // Withdrawing 9 of 10 would leave 1, below the minimum of 2.
        run("Bob", "withdraw 9");
        assertEquals("[Lifesteal] You must keep at least 2 hearts.", last("Bob"));
        // All 36 storage slots are filled, so the withdrawn items cannot fit and must drop.
        for (int slot = 0; slot < 36; slot++) bob.getInventory().setItem(slot, new ItemStack(Material.ARROW, 64));
        run("Bob", "withdraw 8");
        assertEquals(2, hearts("Bob"));
        // The world receiver records what was dropped, here 8 red dye.
        assertTrue(last("world").startsWith("dropped RED_DYE x8"));
        assertEquals("[Lifesteal] You withdrew 8 heart(s).", last("Bob"));
        // Changed without a reload, so the setting is read on each command.
        plugin.getConfig().set("withdraw.enabled", false);
        run("Bob", "withdraw");
        assertEquals("[Lifesteal] Withdrawing hearts is disabled.", last("Bob"));
    }

    @Test void tabCompletes() throws Exception {
        start(QUIET);
        server.join("Alice", true);
        server.join("Bob", false);
        assertEquals(List.of("help", "hearts"), server.tab("Bob", "lifesteal he"));
        // The expected order is not alphabetical, so the suggestions keep the plugin's own order.
        assertEquals(List.of("recipes", "remove", "revive", "reload"), server.tab("Alice", "lifesteal re"));
        // The lower-case prefix still matches Bob.
        assertEquals(List.of("Bob"), server.tab("Alice", "lifesteal give b"));
        assertEquals(List.of("heart"), server.tab("Alice", "lifesteal give Bob h"));
        assertEquals(List.of("Alice", "Bob"), server.tab("Alice", "lifesteal revive "));
        // Fixed amounts are suggested for withdraw.
        assertEquals(List.of("1", "2", "5"), server.tab("Bob", "withdraw "));
    }

    @Test void heartItemAddsAHeartUpToTheMaximum() throws Exception {
        start(QUIET);
        Player bob = server.join("Bob", false);
        run("console", "lifesteal give Bob heart 2");
        // Uses one of the two hearts, taking Bob from 10 to 11.
        server.use("Bob");
        assertEquals(11, hearts("Bob"));
        assertEquals("[Lifesteal] You gained a heart! You now have 11/20 hearts.", last("Bob"));
        run("console", "lifesteal set Bob 20");
        server.use("Bob");
        // At 20 the use is refused and the remaining heart item stays.
        assertEquals("[Lifesteal] You already have the maximum of 20 hearts.", last("Bob"));
        assertEquals(1, bob.getInventory().getItem(0).getAmount());
    }

    @Test void reviveItemOpensMenuAndRevives() throws Exception {
        start(QUIET);
        Player alice = server.join("Alice", false);
        server.join("Bob", false);
        run("console", "lifesteal give Alice revive");
        server.use("Alice");
        // With nobody eliminated the menu does not open and a message is sent instead.
        assertEquals("[Lifesteal] No player is eliminated.", last("Alice"));
        run("console", "lifesteal remove Bob 10");
        server.use("Alice");
        // Slot 0 holds the only eliminated player, Bob.
        server.click("Alice", 0);
        assertEquals("[Lifesteal] Bob was revived with 5 hearts.", last("Alice"));
        assertFalse(plugin.store().get(server.known.get("bob").getUniqueId()).eliminated());
        // The revive item was used up and the menu closed.
        assertNull(alice.getInventory().getItem(0));
        assertNull(server.open.get(alice));
    }

    @Test void languageIsSelectedWithFallbackToEnglish() throws Exception {
        // The language code is accepted in upper case.
        start(QUIET + "language: DE\n");
        server.join("Bob", false);
        run("Bob", "lifesteal");
        assertEquals("[Lifesteal] Bob hat 10 Herzen.", last("Bob"));
        Files.writeString(data("config.yml").toPath(), QUIET + "language: xx\n");
        run("console", "lifesteal reload");
        run("Bob", "lifesteal");
        assertEquals("[Lifesteal] Bob has 10 hearts.", last("Bob"));
        // An unknown code falls back to English with a warning.
        assertTrue(log.contains("Unsupported language 'xx'; falling back to English."));
    }

    @Test void updateCheckTellsConsoleAndAdmins() throws Exception {
        // A local file in place of the web list; its first entry, 1.10, counts as newest.
        Path versions = Files.writeString(folder.resolve("versions.json"), "[{\"version_number\": \"1.10\"}, {\"version_number\": \"1.9\"}]");
        // No updates.enabled key, so the check runs with its default of true.
        start("updates:\n  url: " + versions.toUri() + "\n");
        // The console message comes from the checker thread, so the test waits for it.
        await(() -> server.sent("console").size() == 1);
        server.join("Alice", true);
        server.join("Bob", false);
        // A reload starts a new check, which now finds online players to tell.
        run("Alice", "lifesteal reload");
        await(() -> {
            // Ticks inside the wait, because the admin's message is queued for the server's
            // thread.
            server.tick();
            return "[Lifesteal] A new version is available: 1.0.0 -> 1.10".equals(last("Alice"));
        });
        // Bob is not an admin and is told nothing.
        assertNull(last("Bob"));
        plugin.getConfig().set("updates.url", folder.resolve("missing.json").toUri().toString());
        plugin.updates().start();
        // A missing file makes the check fail, which is only logged.
        await(() -> log.stream().anyMatch(line -> line.startsWith("Update check failed")));
    }

    @Test void permissionsAreRefused() throws Exception {
        start(QUIET);
        server.join("Bob", false);
        // give needs the admin permission.
        run("Bob", "lifesteal give Bob heart");
        // With default permissions cleared, even the basic commands are refused.
        server.defaultPermissions.clear();
        run("Bob", "lifesteal");
        run("Bob", "withdraw");
        assertEquals(List.of(NO_PERMISSION, NO_PERMISSION, NO_PERMISSION), server.sent("Bob"));
    }

    @Test void databaseOutsideThePluginFolderFailsTheEnable() throws Exception {
        // A database path that leads out of the plugin folder makes the enable throw.
        assertThrows(IllegalStateException.class, () -> start(QUIET + "storage:\n  database-file: ../escape.db\n"));
        // Cleared so that stop skips the server that never finished loading.
        plugin = null;
    }
}
