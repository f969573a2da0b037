/*
 * Fetches a version list once per start on a background thread. It takes the first version_number
 * with a regex rather than a JSON parser and compares it numerically with the plugin's own
 * version. When the published one is newer, it messages the console from that thread and queues a
 * message for each online admin through PlatformScheduler. Every failure, from a network error to
 * a missing field, ends as one logged warning.
 */
package de.jalveno;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Checks once per start whether a newer version is published and tells the console and admins. */
public final class UpdateManager {
    private static final String DEFAULT_URL = "https://api.modrinth.com/v2/project/simplelifesteal/version";
    /** The version list is newest first, so the first version number is the latest. */
    private static final Pattern VERSION_NUMBER = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");
    private static final int TIMEOUT_MILLISECONDS = 5000;

    private final SimplelifestealPlugin plugin;
    private final PlatformScheduler scheduler;
    /** One daemon thread, like DataStore's writer, so a slow host never blocks the server. */
    private final ExecutorService checker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "lifesteal-update-check");
        thread.setDaemon(true);
        return thread;
    });

    public UpdateManager(SimplelifestealPlugin plugin, PlatformScheduler scheduler) {
        this.plugin = plugin;
        this.scheduler = scheduler;
    }

    public void start() {
        // With updates.enabled set to false no thread work is submitted at all; the tests use this
        // to stay offline.
        if (!plugin.getConfig().getBoolean("updates.enabled", true)) return;
        // The URL can be overridden, which lets the tests point it at a local file URI.
        String url = plugin.getConfig().getString("updates.url", DEFAULT_URL);
        checker.submit(() -> check(url));
    }

    public void close() {
        // shutdownNow interrupts a check in progress and drops one not yet started.
        checker.shutdownNow();
    }

    private void check(String url) {
        try {
            URLConnection connection = URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            Matcher matcher = VERSION_NUMBER.matcher(body);
            // Thrown so the catch below reports a malformed answer the same way as a network
            // error.
            if (!matcher.find()) throw new IllegalStateException("no version_number in the answer");
            String latest = matcher.group(1);
            String current = plugin.getDescription().getVersion();
            // An equal or older published version ends the check silently.
            if (!isNewer(latest, current)) return;
            Map<String, String> replacements = Map.of("current", current, "latest", latest);
            plugin.messages().send(Bukkit.getConsoleSender(), "update-available", replacements);
            // Only holders of lifesteal.admin are told, and each send goes through runFor, so it
            // is not sent from this checker thread.
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("lifesteal.admin")) {
                    scheduler.runFor(player, () -> plugin.messages().send(player, "update-available", replacements));
                }
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("Update check failed: " + exception);
        }
    }

    /** Compares the numeric parts in order, so 1.10 is newer than 1.9; a missing part counts as 0. */
    static boolean isNewer(String candidate, String current) {
        // Every character except digits and dots is dropped first, so v1.2 reads as 1.2. Empty
        // pieces, as from 1..2, count as 0 in part.
        String[] left = candidate.replaceAll("[^0-9.]", "").split("\\.");
        String[] right = current.replaceAll("[^0-9.]", "").split("\\.");
        // Example: 1.10 against 1.9 gives parts [1, 10] and [1, 9]. The first parts match, then 10
        // - 9 = 1 is positive, so the result is true. The shorter list is padded with zeros by
        // part.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            long difference = part(left, i) - part(right, i);
            if (difference != 0) return difference > 0;
        }
        // All parts are equal, so 1.0 against 1.0.0 is not newer.
        return false;
    }

    private static long part(String[] parts, int index) {
        return index < parts.length && !parts[index].isEmpty() ? Long.parseLong(parts[index]) : 0;
    }
}
