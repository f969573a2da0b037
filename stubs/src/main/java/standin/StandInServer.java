// Stand-in for the Minecraft server: loads one plug-in, runs it and takes typed console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

/** The one running server; the API types reach it through {@link #current()}. Tests drive it through its public methods. */
public final class StandInServer implements Server {
    private static volatile StandInServer current;

    public final File folder;
    public final Map<String, PluginCommand> commands = new HashMap<>();
    public final Set<String> defaultPermissions = new HashSet<>();
    /** Everyone who has joined, by lower-case name; they keep their inventory while offline. */
    public final Map<String, Player> known = new ConcurrentHashMap<>();
    public final List<Player> online = new CopyOnWriteArrayList<>();
    public final Map<Player, Inventory> open = new ConcurrentHashMap<>();
    public final Map<Player, Player> killers = new ConcurrentHashMap<>();
    public final Map<NamespacedKey, Recipe> recipes = new LinkedHashMap<>();
    public final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    public final World world = new World();
    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override public void sendMessage(String message) { print("console", message); }
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    };
    public PluginDescriptionFile description;
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, List<String>> sent = new ConcurrentHashMap<>();
    private JavaPlugin plugin;

    public StandInServer(File folder) {
        this.folder = folder;
        current = this;
    }

    public static StandInServer current() { return current; }

    @Override public PluginManager getPluginManager() { return pluginManager; }

    /** Reads plugin.yml from the loader, creates the plug-in with its commands and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws Exception {
        Map<String, Object> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = new Yaml().load(in);
        }
        description = new PluginDescriptionFile((String) yml.get("name"), String.valueOf(yml.get("version")), (String) yml.get("main"));
        for (String name : ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet()) {
            // Aliases listed in plugin.yml are not registered, unlike on Bukkit.
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name));
        }
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of())).forEach((name, permission) -> {
            if (Boolean.TRUE.equals(permission.get("default"))) defaultPermissions.add(name);
        });
        plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    public Player player(String name) {
        return online.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private Player require(String name) {
        Player player = player(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private CommandSender sender(String name) { return name.equals("console") ? console : require(name); }

    public Player join(String name, boolean op) {
        Player player = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Player(name, op));
        ((CopyOnWriteArrayList<Player>) online).addIfAbsent(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(String name) {
        Player player = require(name);
        // No PlayerQuitEvent is called, unlike on a real server.
        online.remove(player);
        open.remove(player);
    }

    /** Runs a command line without its slash, as the named player or "console". */
    public void dispatch(String senderName, String line) {
        String[] words = line.trim().split(" +");
        command(words[0]).execute(sender(senderName), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** The completions for the last word; a trailing space makes an empty last word. */
    public List<String> tab(String senderName, String line) {
        String[] words = line.split(" ", -1);
        return command(words[0]).tabComplete(sender(senderName), words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private PluginCommand command(String label) {
        PluginCommand command = commands.get(label.toLowerCase(Locale.ROOT));
        if (command == null) throw new IllegalArgumentException("Unknown command: " + label);
        return command;
    }

    /** The victim dies (killed by the killer, when one is named) and respawns at full health. */
    public void kill(String victimName, String killerName) {
        Player victim = require(victimName);
        if (killerName == null) killers.remove(victim);
        else killers.put(victim, require(killerName));
        victim.setHealth(0);
        pluginManager.callEvent(new PlayerDeathEvent(victim));
        // A real server restores health only when the client asks to respawn, while here it
        // happens straight after the death event.
        victim.setHealth(victim.getAttribute(Attribute.MAX_HEALTH).getValue());
    }

    public void hold(String name, int slot) { require(name).getInventory().setHeldItemSlot(slot); }

    /** A right click into the air with the held item. */
    public void use(String name) {
        Player player = require(name);
        ItemStack item = player.getInventory().getItemInMainHand();
        pluginManager.callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_AIR, item.getType().isAir() ? null : item));
    }

    /** A click on a raw slot of the open inventory; unless cancelled, it takes the item out onto the player. */
    public void click(String name, int rawSlot) {
        Player player = require(name);
        Inventory top = open.get(player);
        if (top == null) throw new IllegalArgumentException(name + " has no inventory open");
        ItemStack item = rawSlot < top.getSize() ? top.getItem(rawSlot) : null;
        InventoryClickEvent event = new InventoryClickEvent(top, player, rawSlot, item);
        pluginManager.callEvent(event);
        if (event.isCancelled() || item == null) return;
        // A real plain click puts the item on the cursor, while here it goes straight into the
        // player's inventory.
        top.setItem(rawSlot, null);
        player.getInventory().addItem(item);
    }

    /** Runs every queued task, including those queued meanwhile. */
    public void tick() {
        // Tasks run only when tick is called, once after each console line, not twenty times a
        // second.
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    public void stop() { plugin.onDisable(); }

    /** What a player, "console" or "world" has been sent, colour codes stripped. */
    public List<String> sent(String name) { return sent.computeIfAbsent(name, key -> new CopyOnWriteArrayList<>()); }

    public void print(String name, String text) {
        String line = ChatColor.stripColor(text);
        sent(name).add(line);
        System.out.println("[" + name + "] " + line);
    }

    /** One console line, as the README lists them. */
    public void handle(String line) {
        String[] words = line.trim().split(" +");
        String rest = words.length > 2 ? line.stripLeading().split(" +", 3)[2] : "";
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> quit(words[1]);
            case "as" -> dispatch(words[1], rest);
            case "tab" -> show(tab(words[1], rest));
            case "kill" -> kill(words[1], words.length > 2 ? words[2] : null);
            case "hold" -> hold(words[1], Integer.parseInt(words[2]));
            case "use" -> use(words[1]);
            case "click" -> click(words[1], Integer.parseInt(words[2]));
            case "inv" -> show(require(words[1]).getInventory());
            case "menu" -> show(Objects.requireNonNullElse(open.get(require(words[1])), words[1] + " has no menu open"));
            case "status" -> status(words[1]);
            case "recipes" -> recipes.values().forEach(StandInServer::show);
            case "" -> { }
            default -> show("Unknown line: " + line);
        }
    }

    private void status(String name) {
        Player player = known.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " has never joined");
        show(player.getName() + ": online " + online.contains(player) + ", max health "
                + player.getAttribute(Attribute.MAX_HEALTH).getBaseValue() + ", health " + player.getHealth()
                + ", game mode " + player.getGameMode());
    }

    private static void show(Object value) { System.out.println(ChatColor.stripColor(String.valueOf(value))); }

    /** java -jar standin-server.jar PLUGIN.jar SERVER_FOLDER, then console lines on standard input until "stop". */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: java -jar standin-server.jar PLUGIN.jar SERVER_FOLDER");
            System.exit(2);
        }
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File(args[1]));
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, StandInServer.class.getClassLoader()));
        server.tick();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("stop"); server.tick()) {
            try {
                server.handle(line);
            } catch (RuntimeException exception) {
                show("Error: " + exception);
            }
        }
        server.stop();
    }
}
