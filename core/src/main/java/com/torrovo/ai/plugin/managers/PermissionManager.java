/*
 * Decides whether an addon may use a named capability, combining a global switch in
 * permissions.yml with a per-addon addons/<name>/permissions.yml and remembering each answer per
 * addon. load creates the global file from the bundled resource and adds true defaults when
 * read-player-input is missing. hasPermission answers from the cache, else checks the global value
 * first and then the addon file, creating a missing entry or file with true values. Answers stay
 * cached until clearCache is called; load does not clear them.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.YamlConfiguration;

public class PermissionManager {
    private final NSRAIPlugin plugin;
    private final File permissionFile;
    private volatile YamlConfiguration config;
    /**
     * Addon name to permission name to answer; both true and false answers are kept.
     */
    private final Map<String, Map<String, Boolean>> permissionCache = new java.util.concurrent.ConcurrentHashMap<>();

    public PermissionManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.permissionFile = new File(plugin.getDataFolder(), "permissions.yml");
        load();
    }

    public void load() {
        if (!permissionFile.exists()) {
            // With replace set to false, saveResource does not overwrite an existing file.
            plugin.saveResource("permissions.yml", false);
        }
        this.config = YamlConfiguration.loadConfiguration(permissionFile);
        
        boolean changed = false;
        // Only this one key is checked; if it exists, other missing global keys are not filled
        // here but are added as true by hasPermission on first use.
        if (!config.contains("global.read-player-input")) {
            config.set("global.read-player-input", true);
            config.set("global.edit-player-input", true);
            config.set("global.cancel-player-input", true);
            config.set("global.read-ai-response", true);
            config.set("global.edit-ai-response", true);
            config.set("global.cancel-ai-response", true);
            config.set("global.read-knowledge", true);
            config.set("global.edit-knowledge", true);
            changed = true;
        }
        if (changed) {
            try { config.save(permissionFile); } catch (IOException e) { plugin.getLogger().warning("Could not save permissions.yml: " + e.getMessage()); }
        }
    }

    public boolean hasPermission(String addonName, String permission) {
        Map<String, Boolean> addonCache = permissionCache.computeIfAbsent(addonName, k -> new java.util.concurrent.ConcurrentHashMap<>());
        if (addonCache.containsKey(permission)) {
            return addonCache.get(permission);
        }

        // A global setting of false overrides any addon setting
        YamlConfiguration currentConfig = this.config;
        // Example: global false returns false without touching the addon file; global true or
        // absent leaves the decision to the addon file.
        if (currentConfig.contains("global." + permission)) {
            if (!currentConfig.getBoolean("global." + permission)) {
                addonCache.put(permission, false);
                return false;
            }
        } else {
            // Checks can run on several threads at once, so the write and save are done one at a time.
            synchronized (currentConfig) {
                currentConfig.set("global." + permission, true);
                // A failed save is ignored, so the true value stays only in memory until the next
                // successful save.
                try { currentConfig.save(permissionFile); } catch (IOException ignored) {}
            }
        }

        File addonFolder = new File(plugin.getDataFolder(), "addons/" + addonName);
        if (!addonFolder.exists()) {
            addonFolder.mkdirs();
        }

        File addonPermFile = new File(addonFolder, "permissions.yml");
        YamlConfiguration addonConfig;
        // A new addon file gets eight true entries and is saved; a save error is ignored and the
        // in-memory defaults are still used.
        if (!addonPermFile.exists()) {
            addonConfig = new YamlConfiguration();
            addonConfig.set("permissions.read-player-input", true);
            addonConfig.set("permissions.edit-player-input", true);
            addonConfig.set("permissions.cancel-player-input", true);
            addonConfig.set("permissions.read-ai-response", true);
            addonConfig.set("permissions.edit-ai-response", true);
            addonConfig.set("permissions.cancel-ai-response", true);
            addonConfig.set("permissions.read-knowledge", true);
            addonConfig.set("permissions.edit-knowledge", true);
            try {
                addonConfig.save(addonPermFile);
            } catch (IOException ignored) {
            }
        } else {
            addonConfig = YamlConfiguration.loadConfiguration(addonPermFile);
        }

        // Permissions not listed in the addon file default to true.
        boolean result = addonConfig.getBoolean("permissions." + permission, true);
        addonCache.put(permission, result);
        return result;
    }

    public void clearCache() {
        permissionCache.clear();
    }
}
