package de.jalveno;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Small SQLite repository for the player table over one long-lived connection.
 */
final class SqlitePlayerRepository implements AutoCloseable {
    /**
     * Inserts a new row or overwrites every column of the existing row with that UUID, so each
     * player has exactly one row.
     */
    private static final String UPSERT = """
            INSERT INTO players(uuid, name, hearts, eliminated, updated_at)
            VALUES (?, ?, ?, ?, ?)
            ON CONFLICT(uuid) DO UPDATE SET
              name = excluded.name,
              hearts = excluded.hearts,
              eliminated = excluded.eliminated,
              updated_at = excluded.updated_at
            """;

    private final Path database;
    private final int busyTimeout;
    private Connection connection;

    SqlitePlayerRepository(Path database, int busyTimeout) {
        this.database = database;
        this.busyTimeout = busyTimeout;
    }

    void open() throws Exception {
        // The parent directory is created so the JDBC driver can create the database file.
        Files.createDirectories(database.toAbsolutePath().getParent());
        // Loads the SQLite JDBC driver class before DriverManager is asked for a connection.
        Class.forName("org.sqlite.JDBC");
        connection = DriverManager.getConnection("jdbc:sqlite:" + database.toAbsolutePath());
        try (Statement statement = connection.createStatement()) {
            // WAL journaling with NORMAL sync lets reads run alongside a writer; busy_timeout is
            // in milliseconds and makes locked writes wait instead of failing at once.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=NORMAL");
            statement.execute("PRAGMA busy_timeout=" + busyTimeout);
            // The CHECK constraints make any write with negative hearts, or with an eliminated
            // value other than 0 or 1, fail with SQLException.
            statement.execute("""
                    CREATE TABLE IF NOT EXISTS players (
                      uuid TEXT PRIMARY KEY NOT NULL,
                      name TEXT NOT NULL,
                      hearts INTEGER NOT NULL CHECK(hearts >= 0),
                      eliminated INTEGER NOT NULL DEFAULT 0 CHECK(eliminated IN (0, 1)),
                      updated_at INTEGER NOT NULL
                    )
                    """);
            // The NOCASE index serves case-insensitive name lookups.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_players_name ON players(name COLLATE NOCASE)");
            statement.execute("CREATE INDEX IF NOT EXISTS idx_players_eliminated ON players(eliminated)");
        }
    }

    Map<UUID, PlayerState> loadAll() throws SQLException {
        requireOpen();
        Map<UUID, PlayerState> result = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet rows = statement.executeQuery("SELECT uuid, name, hearts, eliminated FROM players")) {
            while (rows.next()) {
                try {
                    // A non-UUID string throws IllegalArgumentException and that row is skipped;
                    // only the value 1 counts as eliminated.
                    UUID uuid = UUID.fromString(rows.getString("uuid"));
                    result.put(uuid, new PlayerState(rows.getInt("hearts"), rows.getInt("eliminated") == 1,
                            rows.getString("name")));
                } catch (IllegalArgumentException ignored) {
                    // Rows with a malformed UUID are skipped.
                }
            }
        }
        return result;
    }

    void upsert(UUID uuid, PlayerState state) throws SQLException {
        requireOpen();
        try (PreparedStatement statement = connection.prepareStatement(UPSERT)) {
            bind(statement, uuid, state);
            statement.executeUpdate();
        }
    }

    /** Writes all given states in one transaction. */
    void upsertAll(Map<UUID, PlayerState> states) throws SQLException {
        requireOpen();
        // The caller's auto-commit mode is saved so the finally block can restore it after the
        // batch.
        boolean previousAutoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (PreparedStatement statement = connection.prepareStatement(UPSERT)) {
            for (Map.Entry<UUID, PlayerState> entry : states.entrySet()) {
                bind(statement, entry.getKey(), entry.getValue());
                statement.addBatch();
            }
            statement.executeBatch();
            connection.commit();
        } catch (SQLException exception) {
            // On failure no row of the batch is kept, and the original exception is rethrown.
            connection.rollback();
            throw exception;
        } finally {
            connection.setAutoCommit(previousAutoCommit);
        }
    }

    private void bind(PreparedStatement statement, UUID uuid, PlayerState state) throws SQLException {
        statement.setString(1, uuid.toString());
        statement.setString(2, state.lastName());
        statement.setInt(3, state.hearts());
        statement.setInt(4, state.eliminated() ? 1 : 0);
        // updated_at is the wall-clock time in milliseconds, taken per row as it is bound.
        statement.setLong(5, System.currentTimeMillis());
    }

    /**
     * A null connection means open was never called or failed.
     */
    private void requireOpen() throws SQLException {
        if (connection == null || connection.isClosed()) throw new SQLException("SQLite connection is closed");
    }

    @Override
    public void close() throws SQLException {
        if (connection != null && !connection.isClosed()) connection.close();
    }
}
