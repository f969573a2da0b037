/*
 * Keeps every player's PlayerState in a concurrent in-memory map and mirrors changes into SQLite
 * through one daemon writer thread. load must run first: it resolves the database path inside the
 * plugin folder, opens the repository, fills the map from it and, when the database file did not
 * exist yet, imports records from a legacy players.yml. The lookup methods read only the map,
 * while put updates the map at once and queues an upsert. close queues a full save behind any
 * pending writes and waits up to ten seconds for the writer to drain.
 */
package de.jalveno;

import java.io.File;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class DataStore {
    private final JavaPlugin plugin;
    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();
    /**
     * A single thread runs queued upserts in submission order, so a later put for a player is
     * written after an earlier one; as a daemon it does not keep the JVM alive.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lifesteal-sqlite-writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Stays null until load constructs it; close uses that to skip all shutdown work.
     */
    private SqlitePlayerRepository repository;

    public DataStore(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        try {
            Path dataDirectory = plugin.getDataFolder().toPath().toAbsolutePath().normalize();
            String configuredName = plugin.getConfig().getString("storage.database-file", "players.db");
            // normalize collapses ".." segments, so a name like "../x.db" ends up outside
            // dataDirectory and fails the component-wise startsWith check below.
            Path database = dataDirectory.resolve(configuredName).normalize();
            if (!database.startsWith(dataDirectory)) {
                throw new IllegalArgumentException("storage.database-file must remain inside the plugin directory");
            }
            // Checked before the repository opens the file, so the migration decision reflects the
            // state before this start.
            boolean newDatabase = !database.toFile().exists();
            // A negative configured timeout is clamped to 0.
            int busyTimeout = Math.max(0, plugin.getConfig().getInt("storage.busy-timeout-milliseconds", 5000));
            repository = new SqlitePlayerRepository(database, busyTimeout);
            repository.open();
            states.putAll(repository.loadAll());
            // YAML entries are put after loadAll, so they replace any record with the same UUID.
            if (newDatabase) {
                migrateLegacyYaml();
            }
            plugin.getLogger().info("Loaded " + states.size() + " player records from SQLite.");
        } catch (Exception exception) {
            // Every failure, checked or not, reaches the caller as one unchecked exception with
            // the cause attached.
            throw new IllegalStateException("Could not initialize the SQLite database", exception);
        }
    }

    /**
     * compute is atomic per key: an existing record keeps its hearts and elimination flag and only
     * gets the current name. A new record lives only in memory until someone calls put.
     */
    public PlayerState getOrCreate(UUID uuid, String name, int startingHearts) {
        return states.compute(uuid, (ignored, old) ->
                old == null ? new PlayerState(startingHearts, false, name) : old.withName(name));
    }

    public PlayerState get(UUID uuid) {
        return states.get(uuid);
    }

    /**
     * The map is updated synchronously, so readers see the change at once, while the database
     * write is deferred. After close has shut the writer down, the submission is rejected and the
     * change exists only in memory.
     */
    public void put(UUID uuid, PlayerState state) {
        states.put(uuid, state);
        try {
            writer.submit(() -> persist(uuid, state));
        } catch (RejectedExecutionException exception) {
            plugin.getLogger().log(Level.WARNING, "The SQLite writer has already stopped", exception);
        }
    }

    /**
     * Sorted by last name ignoring case, e.g. "alex", "Bob", "carl".
     */
    public List<Map.Entry<UUID, PlayerState>> eliminatedPlayers() {
        return states.entrySet().stream()
                .filter(entry -> entry.getValue().eliminated())
                .sorted(Comparator.comparing(entry -> entry.getValue().lastName(), String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Takes the first match in ConcurrentHashMap iteration order, which is unspecified, so if two
     * records share a name either UUID may come back; null when none match.
     */
    public UUID findByName(String name) {
        return states.entrySet().stream()
                .filter(entry -> entry.getValue().lastName().equalsIgnoreCase(name))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    /**
     * distinct compares case-sensitively, so "Steve" and "steve" both appear.
     */
    public List<String> knownNames() {
        return states.values().stream()
                .map(PlayerState::lastName)
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public void close() {
        if (repository == null) return;
        // Because the executor has one thread, this final save runs only after every upsert queued
        // before it, and the repository is closed on that same thread.
        writer.submit(() -> {
            try {
                repository.upsertAll(states);
                repository.close();
            } catch (Exception exception) {
                plugin.getLogger().log(Level.SEVERE, "Final SQLite save failed", exception);
            }
        });
        // shutdown still lets queued tasks finish but rejects new ones, which is what makes later
        // put calls log a warning.
        writer.shutdown();
        try {
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("SQLite did not finish saving before the shutdown timeout.");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Logs the failure here because an exception thrown inside the submitted task would only be
     * stored in a Future that nobody reads.
     */
    private void persist(UUID uuid, PlayerState state) {
        try {
            repository.upsert(uuid, state);
        } catch (Exception exception) {
            plugin.getLogger().log(Level.SEVERE, "Could not save player data to SQLite: " + uuid, exception);
        }
    }

    /**
     * Reads players.<uuid>.hearts, .eliminated and .name. Missing values become 0, false and
     * "Unknown", and keys that are not UUIDs are skipped with a warning. The whole map is then
     * written in one upsertAll on the calling thread, and players.yml itself is left in place.
     */
    private void migrateLegacyYaml() throws Exception {
        File legacy = new File(plugin.getDataFolder(), "players.yml");
        if (!legacy.isFile()) return;
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(legacy);
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) return;
        int migrated = 0;
        for (String rawUuid : players.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(rawUuid);
                String path = "players." + rawUuid;
                states.put(uuid, new PlayerState(yaml.getInt(path + ".hearts"),
                        yaml.getBoolean(path + ".eliminated"), yaml.getString(path + ".name", "Unknown")));
                migrated++;
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Invalid UUID in legacy players.yml: " + rawUuid);
            }
        }
        repository.upsertAll(states);
        plugin.getLogger().info("Migrated " + migrated + " records from players.yml to SQLite; the YAML file remains as a backup.");
    }
}
