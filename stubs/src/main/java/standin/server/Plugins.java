// Stand-in launcher for the Minecraft server (Bukkit/Spigot): part of the console server that runs the plugins; not the real server.
package standin.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads plugins (plugin.yml), orders them by depend/softdepend/loadbefore, enables/disables them and dispatches events. */
final class Plugins implements PluginManager {
    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final AtomicLong seq = new AtomicLong();
    URLClassLoader sharedLoader;

    private record Candidate(PluginDescriptionFile desc, URL base, String source, boolean fromJar) {}

    private record Handler(Plugin plugin, Object listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled, long seq) {}

    Plugins(StandInServer server) { this.server = server; }

    /** Loads, then enables, the plugins of serverDir/plugins/*.jar and every plugin.yml the classpath loader (if any) finds. */
    void loadAndEnable(Path serverDir, ClassLoader classpath) {
        Map<String, Candidate> byName = new LinkedHashMap<>();
        List<URL> jarUrls = new ArrayList<>();
        if (classpath != null) {
            try {
                Enumeration<URL> found = classpath.getResources("plugin.yml");
                while (found.hasMoreElements()) {
                    URL url = found.nextElement();
                    String s = url.toString();
                    add(byName, url, new URL(s.substring(0, s.length() - "plugin.yml".length())), s, false);
                }
            } catch (IOException e) {
                server.getLogger().log(Level.SEVERE, "Cannot list plugin.yml on the classpath", e);
            }
        }
        File[] jars = serverDir.resolve("plugins").toFile().listFiles((d, n) -> n.endsWith(".jar"));
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try (JarFile jf = new JarFile(jar)) {
                    if (jf.getEntry("plugin.yml") == null) continue;
                    URL base = new URL("jar:" + jar.toURI().toURL() + "!/");
                    if (add(byName, new URL(base, "plugin.yml"), base, jar.getPath(), true)) jarUrls.add(jar.toURI().toURL());
                } catch (IOException e) {
                    server.getLogger().log(Level.SEVERE, "Could not load '" + jar + "' in folder 'plugins'", e);
                }
            }
        }
        // One loader serves every jar, so all jar plugins share one class space. Bukkit gives each
        // plugin its own class loader.
        sharedLoader = new URLClassLoader(jarUrls.toArray(new URL[0]), StandInServer.class.getClassLoader());
        for (Candidate c : order(byName)) load(c, serverDir, classpath);
        // Every loaded plugin is enabled here in load order, whatever its load setting. Bukkit
        // enables STARTUP plugins before the worlds and POSTWORLD plugins after them.
        for (JavaPlugin p : plugins) enablePlugin(p);
    }

    private boolean add(Map<String, Candidate> byName, URL yml, URL base, String source, boolean fromJar) {
        PluginDescriptionFile desc;
        try {
            URLConnection conn = yml.openConnection();
            conn.setUseCaches(false);
            try (InputStream in = conn.getInputStream()) {
                desc = new PluginDescriptionFile(in);
            }
        } catch (Exception e) {
            server.getLogger().log(Level.SEVERE, "Could not load '" + source + "': invalid plugin.yml", e);
            return false;
        }
        String key = desc.getName().toLowerCase(Locale.ROOT);
        if (byName.containsKey(key)) {
            server.getLogger().severe("Ambiguous plugin name `" + desc.getName() + "' for files `" + byName.get(key).source() + "' and `" + source + "'; using the first");
            return false;
        }
        byName.put(key, new Candidate(desc, base, source, fromJar));
        return true;
    }

    private List<Candidate> order(Map<String, Candidate> byName) {
        Map<String, Set<String>> hard = new LinkedHashMap<>(), soft = new LinkedHashMap<>();
        for (Candidate c : byName.values()) {
            String n = c.desc().getName().toLowerCase(Locale.ROOT);
            hard.put(n, lower(c.desc().getDepend()));
            soft.put(n, lower(c.desc().getSoftDepend()));
        }
        for (Candidate c : byName.values()) {
            for (String lb : lower(c.desc().getLoadBefore())) if (soft.containsKey(lb)) soft.get(lb).add(c.desc().getName().toLowerCase(Locale.ROOT));
        }
        List<String> remaining = new ArrayList<>(byName.keySet());
        for (boolean changed = true; changed; ) {
            changed = false;
            for (String n : new ArrayList<>(remaining)) {
                Set<String> missing = new LinkedHashSet<>(hard.get(n));
                missing.removeAll(remaining);
                if (!missing.isEmpty()) {
                    server.getLogger().severe("Could not load '" + byName.get(n).source() + "' in folder 'plugins': Unknown/missing dependency plugins: " + missing);
                    remaining.remove(n);
                    changed = true;
                }
            }
        }
        List<Candidate> ordered = new ArrayList<>();
        Set<String> done = new HashSet<>();
        while (!remaining.isEmpty()) {
            String pick = null;
            for (String n : remaining) {
                Set<String> need = new HashSet<>(hard.get(n));
                for (String s : soft.get(n)) if (remaining.contains(s)) need.add(s);
                if (done.containsAll(need)) { pick = n; break; }
            }
            if (pick == null) for (String n : remaining) if (done.containsAll(hard.get(n))) { pick = n; break; }
            if (pick == null) {
                server.getLogger().severe("Circular dependency among " + remaining + "; not loaded");
                break;
            }
            ordered.add(byName.get(pick));
            done.add(pick);
            remaining.remove(pick);
        }
        return ordered;
    }

    private static Set<String> lower(List<String> names) {
        Set<String> out = new LinkedHashSet<>();
        for (String s : names) out.add(s.toLowerCase(Locale.ROOT));
        return out;
    }

    private void load(Candidate c, Path serverDir, ClassLoader classpath) {
        PluginDescriptionFile desc = c.desc();
        for (String dep : desc.getDepend()) {
            if (getPlugin(dep) == null) {
                server.getLogger().severe("Could not load '" + c.source() + "': dependency " + dep + " failed to load");
                return;
            }
        }
        Logger logger = server.newLogger(desc.getName());
        File dataFolder = serverDir.resolve("plugins").resolve(desc.getName()).toFile();
        JavaPlugin plugin;
        PluginContext.set(new PluginContext(server, desc, dataFolder, logger, c.base()));
        try {
            ClassLoader loader = c.fromJar() ? sharedLoader : classpath;
            Class<?> main = Class.forName(desc.getMain(), true, loader);
            if (!JavaPlugin.class.isAssignableFrom(main)) {
                server.getLogger().severe("Could not load '" + c.source() + "': main class `" + desc.getMain() + "' does not extend JavaPlugin");
                return;
            }
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Could not load '" + c.source() + "' in folder 'plugins'", t instanceof InvocationTargetException i ? i.getCause() : t);
            return;
        } finally {
            PluginContext.set(null);
        }
        plugins.add(plugin);
        // Commands are registered at load, before onLoad runs, and without their description.
        // Bukkit registers a plugin's commands only when it enables the plugin, and it sets the
        // description too.
        for (Map.Entry<String, Map<String, Object>> e : desc.getCommands().entrySet()) {
            Map<String, Object> m = e.getValue();
            PluginCommand cmd = new PluginCommand(e.getKey(), plugin);
            List<String> aliases = new ArrayList<>();
            if (m.get("aliases") instanceof List<?> l) l.forEach(a -> aliases.add(String.valueOf(a)));
            else if (m.get("aliases") != null) aliases.add(String.valueOf(m.get("aliases")));
            cmd.setAliases(aliases);
            if (m.get("permission") != null) cmd.setPermission(String.valueOf(m.get("permission")));
            if (m.get("permission-message") != null) cmd.setPermissionMessage(String.valueOf(m.get("permission-message")));
            if (m.get("usage") != null) cmd.setUsage(String.valueOf(m.get("usage")));
            server.registerCommand(desc.getName(), cmd);
        }
        logger.info("Loading " + desc.getFullName());
        try {
            plugin.onLoad();
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while initializing " + desc.getFullName() + " (Is it up to date?)", t);
        }
    }

    /** What a non-op player holds by plugin.yml: permissions declared with default true (or "not op"). */
    boolean grantedByDefault(String permission) {
        for (JavaPlugin p : plugins) {
            Map<String, Object> perm = p.getDescription().getPermissions().get(permission);
            if (perm != null) {
                String def = String.valueOf(perm.get("default")).toLowerCase(Locale.ROOT).replace('_', ' ');
                return def.equals("true") || def.equals("not op") || def.equals("!op") || def.equals("notop");
            }
        }
        return false;
    }

    @Override
    public Plugin getPlugin(String name) {
        // Names match case-insensitively here. Bukkit's lookup, after the same space-to-underscore
        // swap, is case-sensitive.
        for (JavaPlugin p : plugins) if (p.getName().equalsIgnoreCase(name.replace(' ', '_'))) return p;
        return null;
    }

    /**
     * Enabling fires no PluginEnableEvent here, unlike Bukkit, which calls that event once
     * onEnable has run.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        jp.getLogger().info("Enabling " + jp.getDescription().getFullName());
        try {
            jp.setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + jp.getDescription().getFullName() + " (Is it up to date?)", t);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled() || !(plugin instanceof JavaPlugin jp)) return;
        jp.getLogger().info("Disabling " + jp.getDescription().getFullName());
        try {
            jp.setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + jp.getDescription().getFullName() + " (Is it up to date?)", t);
        }
        // Unlike Bukkit, no PluginDisableEvent is fired, and the plugin's services and plugin
        // channels stay registered. Only its scheduled tasks and event handlers are dropped.
        server.getScheduler().cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    void disableAll() {
        List<JavaPlugin> reversed = new ArrayList<>(plugins);
        java.util.Collections.reverse(reversed);
        for (JavaPlugin p : reversed) disablePlugin(p);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method m : methods) {
            EventHandler eh = m.getAnnotation(EventHandler.class);
            if (eh == null || m.isBridge() || m.isSynthetic() || Modifier.isStatic(m.getModifiers())) continue;
            // Any Event subtype is accepted here. Bukkit also requires the event class or a
            // superclass to declare a static getHandlerList, and it rejects the listener
            // otherwise.
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe(plugin.getDescription().getFullName() + " attempted to register an invalid EventHandler method signature \"" + m.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            m.setAccessible(true);
            handlers.add(new Handler(plugin, listener, m, m.getParameterTypes()[0], eh.priority(), eh.ignoreCancelled(), seq.incrementAndGet()));
        }
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous()) {
            if (server.isPrimaryThread()) throw new IllegalStateException(event.getEventName() + " cannot be triggered asynchronously from primary server thread.");
        } else if (!server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        List<Handler> matching = new ArrayList<>();
        // Handlers match by isInstance, so a handler for a parent type sees every subtype. In
        // Bukkit it sees only subtypes that share the parent's handler list rather than declaring
        // their own.
        for (Handler h : handlers) if (h.type().isInstance(event)) matching.add(h);
        matching.sort(Comparator.comparingInt((Handler h) -> h.priority().ordinal()).thenComparingLong(Handler::seq));
        for (Handler h : matching) {
            if (!h.plugin().isEnabled()) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getDescription().getFullName(), e.getCause());
            } catch (IllegalAccessException e) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin().getDescription().getFullName(), e);
            }
        }
    }
}
