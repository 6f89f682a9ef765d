// Stand-in launcher for the Minecraft server (Bukkit/Spigot): part of the console server that runs the plugins; not the real server.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server, in-process. {@code start(dir)} loads and enables the plugins; {@code run(line)} runs one console
 * line (see Console) and returns the lines it printed; {@code output()} is everything printed so far (also on System.out);
 * {@code awaitLine} waits for a later line (async replies); {@code stop()} disables the plugins and stops the threads.
 */
public final class StandInServer implements Server {
    private static volatile StandInServer instance;
    final Path dir;
    final Scheduler scheduler;
    final Plugins plugins;
    final Entities.StandInWorld world = new Entities.StandInWorld("world");
    final Map<UUID, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<UUID, OfflineRecord> known = Collections.synchronizedMap(new LinkedHashMap<>());
    final List<Entities.Mob> mobs = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    volatile StandInPlayer current;
    private final Logger logger;
    final CommandSender console = new ConsoleSender();
    private final Console lines;
    private final List<String> out = new ArrayList<>();
    private int awaitFrom;
    private volatile boolean stopped;
    private final Server.Spigot spigot = new Server.Spigot() {
        @Override
        public void broadcast(BaseComponent component) { showAll(new BaseComponent[] {component}); }
    };

    private StandInServer(Path dir) {
        this.dir = dir;
        this.logger = newLogger("Server");
        this.scheduler = new Scheduler(this);
        this.plugins = new Plugins(this);
        this.lines = new Console(this);
    }

    /** Starts a server in serverDir with the plugins of serverDir/plugins/*.jar and every plugin.yml on the classpath. */
    public static StandInServer start(Path serverDir) { return start(serverDir, Thread.currentThread().getContextClassLoader()); }

    static StandInServer start(Path serverDir, ClassLoader classpath) {
        StandInServer s = new StandInServer(serverDir.toAbsolutePath());
        instance = s;
        Bukkit.setServer(s);
        s.loadPlayers();
        s.scheduler.onMain(() -> s.plugins.loadAndEnable(s.dir, classpath));
        return s;
    }

    static StandInServer instance() { return instance; }

    /** Runs one console line (on the main thread where the game would) and returns the lines printed meanwhile. */
    public String run(String consoleLine) {
        int start;
        synchronized (out) {
            start = out.size();
            awaitFrom = start;
        }
        if (consoleLine.strip().equals("stop")) stop();
        else if (stopped) print("The server is stopped.");
        else lines.handle(consoleLine);
        synchronized (out) {
            return String.join("\n", out.subList(start, out.size()));
        }
    }

    /** Every line printed so far. */
    public List<String> output() {
        synchronized (out) {
            return new ArrayList<>(out);
        }
    }

    /**
     * Waits for a line that contains the text or matches it as a regex (find), among the lines printed since the start of
     * the last run(...) and after the last line this method returned; null on timeout.
     */
    public String awaitLine(String regexOrSubstring, long timeoutMillis) {
        Pattern p;
        try {
            p = Pattern.compile(regexOrSubstring);
        } catch (PatternSyntaxException e) {
            p = null;
        }
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (out) {
            int i = awaitFrom;
            while (true) {
                for (; i < out.size(); i++) {
                    String l = out.get(i);
                    if (l.contains(regexOrSubstring) || (p != null && p.matcher(l).find())) {
                        awaitFrom = i + 1;
                        return l;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    out.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
    }

    /** Disables the plugins (reverse load order) on the main thread, cancels the tasks, saves players.yml, stops the threads. */
    public void stop() {
        synchronized (this) {
            if (stopped) return;
            stopped = true;
        }
        scheduler.onMain(() -> {
            plugins.disableAll();
            scheduler.cancelAll();
            for (StandInPlayer p : new ArrayList<>(online.values())) {
                p.online = false;
                remember(p.getName(), p.getUniqueId());
            }
            online.clear();
            current = null;
        });
        savePlayers();
        scheduler.stopLoop();
        try {
            scheduler.mainThread.join(2000);
            scheduler.async.shutdown();
            if (!scheduler.async.awaitTermination(2, TimeUnit.SECONDS)) scheduler.async.shutdownNow();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            plugins.sharedLoader.close();
        } catch (IOException | NullPointerException ignored) {
            // nothing to close
        }
    }

    // ---------------------------------------------------------------- output

    void print(String text) {
        synchronized (out) {
            for (String line : text.split("\n", -1)) {
                out.add(line);
                System.out.println(line);
            }
            out.notifyAll();
        }
    }

    static String strip(String s) { return ChatColor.stripColor(s); }

    Logger newLogger(String name) {
        Logger l = new Logger(name, null) {};
        l.setUseParentHandlers(false);
        l.setLevel(Level.INFO);
        SimpleFormatter f = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String msg = f.formatMessage(r);
                if (r.getThrown() != null) {
                    msg += ": " + r.getThrown();
                    r.getThrown().printStackTrace();
                }
                print("[" + name + "] " + r.getLevel().getName() + ": " + strip(msg));
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        return l;
    }

    /** Prints a component message to a player, numbering its clickable parts; keeps them for "click <n>". */
    void show(StandInPlayer p, BaseComponent[] components, boolean actionBar) {
        List<ClickEvent> clicks = new ArrayList<>();
        String text = render(components, clicks);
        if (!actionBar && !clicks.isEmpty()) p.lastClicks = clicks;
        for (String line : text.split("\n", -1)) print("[to " + p.getName() + "] " + (actionBar ? "[action bar] " : "") + line);
    }

    void showAll(BaseComponent[] components) {
        List<ClickEvent> clicks = new ArrayList<>();
        String text = render(components, clicks);
        if (!clicks.isEmpty()) for (StandInPlayer p : onlineList()) p.lastClicks = clicks;
        for (String line : text.split("\n", -1)) print("[all] " + line);
    }

    private static String render(BaseComponent[] components, List<ClickEvent> clicks) {
        StringBuilder sb = new StringBuilder();
        for (BaseComponent c : components) if (c != null) render(c, sb, clicks);
        return sb.toString();
    }

    private static void render(BaseComponent c, StringBuilder sb, List<ClickEvent> clicks) {
        if (c.getClickEvent() != null) {
            clicks.add(c.getClickEvent());
            sb.append('[').append(clicks.size()).append(':').append(strip(c.toPlainText())).append(']');
            return;
        }
        if (c instanceof TextComponent t) sb.append(strip(t.getText()));
        else {
            BaseComponent own = c.duplicate();
            own.setExtra(new ArrayList<>());
            sb.append(strip(own.toPlainText()));
        }
        if (c.getExtra() != null) for (BaseComponent e : c.getExtra()) render(e, sb, clicks);
    }

    // ---------------------------------------------------------------- commands

    void registerCommand(String pluginName, PluginCommand cmd) {
        String name = cmd.getName().toLowerCase(Locale.ROOT);
        commands.putIfAbsent(name, cmd);
        // Aliases get no plugin-prefixed entry in this stub, while Bukkit also registers
        // "plugin:alias" for each alias besides "plugin:name".
        for (String a : cmd.getAliases()) commands.putIfAbsent(a.toLowerCase(Locale.ROOT), cmd);
        commands.put(pluginName.toLowerCase(Locale.ROOT) + ":" + name, cmd);
    }

    /** Runs "<label> [args]" (without the slash) as the sender; main thread. */
    void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand cmd = commands.get(label);
        if (cmd == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            cmd.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin " + cmd.getPlugin().getDescription().getFullName(), t);
            sender.sendMessage(ChatColor.RED + "An internal error occurred while attempting to perform this command");
        }
    }

    // ---------------------------------------------------------------- players

    List<StandInPlayer> onlineList() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    List<Entity> entities() {
        List<Entity> all = new ArrayList<>(onlineList());
        all.addAll(mobs);
        return all;
    }

    Location spawnLocation() { return new Location(world, 0, 64, 0); }

    void remember(String name, UUID id) {
        known.put(id, new OfflineRecord(id, name));
    }

    private File playersFile() { return dir.resolve("players.yml").toFile(); }

    private void loadPlayers() {
        ConfigurationSection s = YamlConfiguration.loadConfiguration(playersFile()).getConfigurationSection("players");
        if (s == null) return;
        for (String key : s.getKeys(false)) {
            try {
                UUID id = UUID.fromString(key);
                known.put(id, new OfflineRecord(id, s.getString(key + ".name")));
            } catch (IllegalArgumentException e) {
                logger.warning("players.yml: skipping bad UUID " + key);
            }
        }
    }

    void savePlayers() {
        YamlConfiguration y = new YamlConfiguration();
        synchronized (known) {
            for (OfflineRecord r : known.values()) {
                y.set("players." + r.id + ".name", r.name);
            }
        }
        try {
            y.save(playersFile());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save players.yml", e);
        }
    }

    final class OfflineRecord implements OfflinePlayer {
        final UUID id;
        final String name;

        OfflineRecord(UUID id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public boolean isOnline() { return online.containsKey(id); }

        @Override
        public String getName() { return name; }

        @Override
        public UUID getUniqueId() { return id; }

        @Override
        public Player getPlayer() { return online.get(id); }

        @Override
        public boolean equals(Object o) { return o instanceof OfflinePlayer p && p.getUniqueId().equals(id); }

        @Override
        public int hashCode() { return id.hashCode(); }

        @Override
        public String toString() { return "OfflinePlayer{" + name + "}"; }
    }

    private final class ConsoleSender implements CommandSender {
        @Override
        public void sendMessage(String message) {
            if (message == null) return;
            for (String line : message.split("\n", -1)) print("[console] " + strip(line));
        }

        @Override
        public boolean hasPermission(String name) { return true; }

        @Override
        public boolean isOp() { return true; }
    }

    boolean isPrimaryThread() { return scheduler.isPrimaryThread(); }

    // ---------------------------------------------------------------- org.bukkit.Server

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return Collections.unmodifiableList(onlineList()); }

    @Override
    public Player getPlayer(String name) {
        Player found = null;
        int delta = Integer.MAX_VALUE;
        String lower = name.toLowerCase(Locale.ROOT);
        for (StandInPlayer p : onlineList()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)) {
                int d = p.getName().length() - lower.length();
                if (d < delta) {
                    found = p;
                    delta = d;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayer(UUID id) { return online.get(id); }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        OfflineRecord r = known.get(id);
        return r != null ? r : new OfflineRecord(id, null);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        for (StandInPlayer p : onlineList()) if (p.getName().equalsIgnoreCase(name)) return p;
        synchronized (known) {
            for (OfflineRecord r : known.values()) if (name.equalsIgnoreCase(r.name)) return r;
        }
        return new OfflineRecord(StandInPlayer.offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (known) {
            return known.values().toArray(new OfflinePlayer[0]);
        }
    }

    @Override
    public BukkitScheduler getScheduler() { return scheduler; }

    @Override
    public PluginManager getPluginManager() { return plugins; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size % 9 != 0 || size <= 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9!");
        return new Inventories.Simple(size, title, InventoryType.CHEST);
    }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public Server.Spigot spigot() { return spigot; }

    @Override
    public CommandSender getConsoleSender() { return console; }
}
