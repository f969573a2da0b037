/*
 * Plugin entry point that builds the services, hands them out through getters and tears them down.
 * onEnable first merges and loads config.yml, then opens the data store before any service that
 * uses it, then registers recipes, commands, listeners and update checks. reloadPlugin repeats the
 * config merge and refreshes services in place without recreating them. onDisable closes the
 * update checker and the store.
 */
package de.jalveno;

import java.io.File;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Wires every service together.
 */
public final class SimplelifestealPlugin extends JavaPlugin {
    private DataStore store;
    private PlatformScheduler scheduler;
    private Messages messages;
    private ItemManager items;
    private HeartService hearts;
    private RecipeManager recipes;
    private MenuManager menus;
    private UpdateManager updates;

    @Override
    public void onEnable() {
        // The config is merged and loaded before any service is built, so each one reads final
        // values.
        saveDefaultConfig(); mergeConfiguration();

        // The store is loaded before HeartService receives it, so saved player states exist when
        // hearts are first queried.
        store = new DataStore(this); store.load();
        scheduler = new PlatformScheduler(this);
        messages = new Messages(this);
        items = new ItemManager(this);
        hearts = new HeartService(this, store, scheduler);
        recipes = new RecipeManager(this, items);
        menus = new MenuManager(this);
        updates = new UpdateManager(this, scheduler);

        // Recipes need the item manager built above for their result items.
        recipes.registerAll();
        SimplelifestealCommand commandHandler = new SimplelifestealCommand(this);
        registerCommand("lifesteal", commandHandler);
        registerCommand("withdraw", commandHandler);
        getServer().getPluginManager().registerEvents(new GameListener(this), this);
        updates.start();
        getLogger().info("Simplelifesteal " + getDescription().getVersion() + " enabled (language: "
                + messages.language() + ", Folia: " + scheduler.isFolia() + ").");
    }

    @Override
    public void onDisable() {
        // The null checks cover an onEnable that failed before these fields were set.
        if (updates != null) updates.close();
        if (store != null) store.close();
    }

    /** Re-merges missing values and reloads messages, hearts, recipes and updates. */
    public void reloadPlugin() {
        mergeConfiguration();
        // The config was reloaded by mergeConfiguration first, so each service below reloads from
        // the new values.
        messages.reload();
        hearts.reload();
        recipes.registerAll();
        updates.start();
    }

    /**
     * Adds missing default values to config.yml, removes the listed update keys
     * and reloads the configuration.
     */
    private void mergeConfiguration() {
        File configFile = new File(getDataFolder(), "config.yml");
        // The merge returns how many keys were added; the log line reports only a non-zero count.
        int added = YamlFileMerger.mergeResource(this, "config.yml", configFile);
        YamlFileMerger.removeKeys(configFile, "updates.project-id", "updates.auto-download",
                "updates.maximum-download-megabytes");
        reloadConfig();
        if (added > 0) {
            getLogger().info("Added " + added + " missing keys to config.yml.");
        }
    }

    private void registerCommand(String name, SimplelifestealCommand handler) {
        PluginCommand command = getCommand(name);
        // A command missing from plugin.yml stops enabling with an exception instead of leaving
        // the command unhandled.
        if (command == null) throw new IllegalStateException("Command is missing from plugin.yml: " + name);
        command.setExecutor(handler);
        command.setTabCompleter(handler);
    }

    public DataStore store() { return store; }
    public PlatformScheduler scheduler() { return scheduler; }
    public Messages messages() { return messages; }
    public ItemManager items() { return items; }
    public HeartService hearts() { return hearts; }
    public RecipeManager recipes() { return recipes; }
    public MenuManager menus() { return menus; }
    public UpdateManager updates() { return updates; }
}
