/*
 * Finds addon jars, loads each one in its own class loader, and keeps the enabled AIAddon
 * instances with a status record for each success or failure. Jars come from the plugin's addons
 * folder first and then from the server's plugins directory, where only jars with addon.yml and no
 * plugin.yml count. Each load reads the descriptor, rejects duplicate names, banned names and
 * missing main classes, then creates the main class, enables it and records it. Loaders are kept
 * by addon name so unloadAddons can disable each addon and then close its loader. reloadAddons
 * runs unload, clears the status lists, and loads again in that order.
 */
package com.torrovo.ai.plugin.addons;

import com.torrovo.ai.api.AIAddon;
import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;

public class AddonManager {

    private final NSRAIPlugin plugin;
    /**
     * Copy-on-write, so loops in unloadAddons and getAddon walk a snapshot even if another thread
     * adds an addon meanwhile.
     */
    private final List<AIAddon> addons = new CopyOnWriteArrayList<>();
    private final List<AddonInfo> loadedAddonInfo = Collections.synchronizedList(new ArrayList<>());
    private final List<AddonInfo> failedAddonInfo = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keyed by the name the addon instance reports, not the name field of its descriptor.
     */
    private final Map<String, URLClassLoader> addonClassLoaders = new ConcurrentHashMap<>();

    public AddonManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadAddons() {
        // Load from the plugin's addons directory
        File addonsFolder = new File(plugin.getDataFolder(), "addons");
        if (!addonsFolder.exists()) {
            addonsFolder.mkdirs();
        }

        // listFiles returns null when the folder could not be created or read, which the null
        // check covers.
        File[] addonFiles = addonsFolder.listFiles();
        if (addonFiles != null) {
            for (File file : addonFiles) {
                loadAddonJar(file);
            }
        }

        // Load from the main plugins directory (e.g., JARs with addon.yml but no plugin.yml)
        File pluginsDir = plugin.getDataFolder().getParentFile();
        if (pluginsDir.exists() && pluginsDir.isDirectory()) {
            File[] pluginFiles = pluginsDir.listFiles();
            if (pluginFiles != null) {
                for (File file : pluginFiles) {
                    // A jar with both addon.yml and plugin.yml is skipped here, as is any
                    // unreadable jar.
                    if (file.isFile() && file.getName().endsWith(".jar") && isAddonJarWithoutPluginYml(file)) {
                        loadAddonJar(file);
                    }
                }
            }
        }
    }

    public void unloadAddons() {
        for (AIAddon addon : addons) {
            // Throwable is caught per addon so one failing onDisable does not stop the rest from
            // being disabled.
            try {
                addon.onDisable();
                plugin.getLogger().info("Unloaded addon: " + addon.getName());
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Failed to unload addon: " + addon.getName(), t);
            }

            // Close and remove classloader
            URLClassLoader classLoader = addonClassLoaders.remove(addon.getName());
            if (classLoader != null) {
                try {
                    classLoader.close();
                } catch (IOException e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to close classloader for addon: " + addon.getName(), e);
                }
            }
        }
        // Both status lists are left as they are; only reloadAddons clears them.
        addons.clear();
        addonClassLoaders.clear();
    }

    public void reloadAddons() {
        plugin.getLogger().info("Reloading all addons...");
        // Addons are unloaded before the info lists are cleared and loading starts again, so no
        // name still present is skipped as a duplicate.
        unloadAddons();
        loadedAddonInfo.clear();
        failedAddonInfo.clear();
        loadAddons();
        plugin.getLogger().info("All addons reloaded.");
    }

    /**
     * Linear, case-insensitive scan returning the first match or null; for example "Chat" matches
     * an addon named "chat".
     */
    public AIAddon getAddon(String name) {
        for (AIAddon addon : addons) {
            if (addon.getName().equalsIgnoreCase(name)) {
                return addon;
            }
        }
        return null;
    }

    public void addAddon(AIAddon addon) {
        // contains relies on the addon's equals; name duplicates are already caught earlier by
        // isAddonEnabled during loading.
        if (!addons.contains(addon)) {
            addons.add(addon);
        }
    }

    public boolean isAddonEnabled(String name) {
        return getAddon(name) != null;
    }

    public List<AIAddon> getAddons() {
        // Returns a copy, so callers cannot change the managed list.
        return new ArrayList<>(addons);
    }

    private boolean isAddonJarWithoutPluginYml(File jarFile) {
        try (JarFile jar = new JarFile(jarFile)) {
            boolean hasAddon = jar.getJarEntry("addon.yml") != null;
            boolean hasPlugin = jar.getJarEntry("plugin.yml") != null;
            return hasAddon && !hasPlugin;
        } catch (Exception e) {
            plugin.getLogger().warning("Check jar failed: " + jarFile.getName() + " - " + e.getMessage());
            return false;
        }
    }

    private void loadAddonJar(File file) {
        // Files in the addons folder are not filtered before this call, so non-jar files and
        // directories end here silently.
        if (!file.isFile() || !file.getName().endsWith(".jar")) {
            return;
        }

        URLClassLoader classLoader = null;
        try {
            // Create a custom classloader for the addon JAR with the plugin's classloader as parent
            classLoader = new URLClassLoader(new URL[]{file.toURI().toURL()}, this.getClass().getClassLoader());

            YamlConfiguration addonConfig;
            try (InputStream is = openOwn(classLoader, "addon.yml")) {
                InputStream actualStream = is;
                // addon.yml wins when both descriptors are present; plugin.yml is only the
                // fallback.
                if (actualStream == null) {
                    actualStream = openOwn(classLoader, "plugin.yml");
                }
                if (actualStream == null) {
                    plugin.getLogger().warning("Addon JAR " + file.getName() + " does not contain addon.yml or plugin.yml. Skipping.");
                    classLoader.close();
                    return;
                }
                try (InputStreamReader isr = new InputStreamReader(actualStream, StandardCharsets.UTF_8)) {
                    addonConfig = YamlConfiguration.loadConfiguration(isr);
                }
            }

            String mainClass = addonConfig.getString("main");
            // Without a name key the file name is used with ".jar" removed, e.g. "Chat.jar"
            // becomes "Chat"; the version defaults to "1.0".
            String addonName = addonConfig.getString("name", file.getName().replace(".jar", ""));
            String addonVersion = addonConfig.getString("version", "1.0");

            // Duplicate check
            if (isAddonEnabled(addonName)) {
                plugin.getLogger().info("Addon " + addonName + " already loaded, skipping duplicate.");
                classLoader.close();
                return;
            }

            // Security check
            if (!plugin.getSecurityManager().validateAddon(addonName)) {
                plugin.getLogger().warning("Addon \"" + addonName + "\" is banned by the security system. Skipping loading.");
                classLoader.close();
                return;
            }

            if (mainClass == null) {
                plugin.getLogger().warning("Addon " + addonName + " does not specify a 'main' class in its config. Skipping.");
                classLoader.close();
                return;
            }

            Class<?> clazz = classLoader.loadClass(mainClass);
            if (AIAddon.class.isAssignableFrom(clazz)) {
                // Needs a no-argument constructor; otherwise the exception goes to the catch block
                // and is recorded as a load failure.
                AIAddon addon = (AIAddon) clazz.getDeclaredConstructor().newInstance();
                // Enabling happens before registration, so an addon whose onEnable throws is never
                // added and its loader is closed below.
                addon.onEnable(plugin);
                addAddon(addon); // Use addAddon to avoid duplicates if somehow registered already
                addonClassLoaders.put(addon.getName(), classLoader); // Store classloader with addon name as key
                // Success records use the instance's own name, version, author and description
                // with status "ACTIVE" and no error text.
                loadedAddonInfo.add(new AddonInfo(addon.getName(), addon.getVersion(), addon.getAuthor(), "ACTIVE", addon.getDescription(), null));
                plugin.getLogger().info("Loaded addon: " + addonName + " v" + addonVersion);
            } else {
                plugin.getLogger().warning("Class " + mainClass + " in " + file.getName() + " does not implement the AIAddon interface. Skipping.");
                failedAddonInfo.add(new AddonInfo(addonName, addonVersion, "Unknown", "FAILED", "Interface Mismatch", "Class does not implement AIAddon"));
                classLoader.close();
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load addon from " + file.getName(), t);
            String addonName = file.getName().replace(".jar", "");
            failedAddonInfo.add(new AddonInfo(addonName, "Unknown", "Unknown", "ERROR", "Load Failure", t.getMessage()));
            if (classLoader != null) {
                try {
                    classLoader.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /** Reads the descriptor from the addon's own jar, not from a parent loader that holds other plugins. */
    private static InputStream openOwn(URLClassLoader classLoader, String name) throws IOException {
        // findResource searches only this loader's own jar URL, without first asking the parent as
        // getResource does.
        URL url = classLoader.findResource(name);
        return url == null ? null : url.openStream();
    }

    // Getters for loadedAddonInfo and failedAddonInfo
    public List<AddonInfo> getLoadedAddonInfo() {
        // Both getters return copies taken from the synchronized lists.
        return new ArrayList<>(loadedAddonInfo);
    }

    public List<AddonInfo> getFailedAddonInfo() {
        return new ArrayList<>(failedAddonInfo);
    }
}
