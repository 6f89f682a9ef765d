/*
 * Keeps each online player's auto-summary flag and max-context size in a concurrent cache and
 * persists them to a per-player settings.yml. loadPlayerSettings fills the cache when a player
 * arrives, writing defaults (auto-summary on, 128000) when no file exists. Changes through
 * toggleAutoSummary or setPlayerMaxContext are saved at once. unloadPlayerSettings removes the
 * entry and saves it a last time. A single lock serialises file writes within this manager.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PlayerSettingsManager {
    private final NSRAIPlugin plugin;
    private final Map<UUID, PlayerSettings> playerSettingsCache = new ConcurrentHashMap<>();
    private final Object fileLock = new Object();

    public PlayerSettingsManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before the toggle and set methods do anything, since both ignore players with no
     * cached entry.
     */
    public void loadPlayerSettings(Player player) {
        File playerSettingsFile = getPlayerSettingsFile(player);
        if (!playerSettingsFile.exists()) {
            playerSettingsCache.put(player.getUniqueId(), new PlayerSettings(true, 128000));
            // Writes the default values straight away, so the next load reads a file instead of
            // taking this branch again.
            savePlayerSettings(player);
            return;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(playerSettingsFile);
        // Keys missing from an existing file fall back to the same defaults as a new player.
        boolean autoSummary = config.getBoolean("auto-summary", true);
        int maxContext = config.getInt("max-context", 128000);
        
        playerSettingsCache.put(player.getUniqueId(), new PlayerSettings(autoSummary, maxContext));
    }

    public void savePlayerSettings(Player player) {
        PlayerSettings settings = playerSettingsCache.get(player.getUniqueId());
        if (settings != null) {
            savePlayerSettings(player, settings);
        }
    }

    /**
     * Loads the existing YAML and overwrites only these two keys, so any other keys in the file
     * are kept.
     */
    public void savePlayerSettings(Player player, PlayerSettings settings) {
        if (settings == null) return;

        // The lock covers load, modify and save together, so two concurrent saves for the same
        // file cannot mix their reads and writes.
        synchronized (fileLock) {
            File playerSettingsFile = getPlayerSettingsFile(player);
            YamlConfiguration config = YamlConfiguration.loadConfiguration(playerSettingsFile);
            config.set("auto-summary", settings.isAutoSummaryEnabled());
            config.set("max-context", settings.getMaxContext());
            try {
                config.save(playerSettingsFile);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save settings for player " + player.getName(), e);
            }
        }
    }

    public void unloadPlayerSettings(Player player) {
        PlayerSettings settings = playerSettingsCache.remove(player.getUniqueId());
        if (settings != null) {
            savePlayerSettings(player, settings);
        }
    }

    /**
     * The per-player value counts only for players who have their own API keys. Everyone else gets
     * global-max-context-tokens from the features config. A zero or negative result from either
     * source is replaced: for example, a stored max-context of 0 with own keys yields 128000, and
     * a configured -5 without keys yields 32000.
     */
    public int getPlayerMaxContext(Player player) {
        boolean usesOwnKey = plugin.getPlayerApiKeyManager().hasApiKeys(player.getUniqueId());
        int maxContext;
        
        if (usesOwnKey) {
            // An uncached player with own keys gets the default 128000.
            maxContext = playerSettingsCache.getOrDefault(player.getUniqueId(), new PlayerSettings(true, 128000)).getMaxContext();
        } else {
            maxContext = plugin.getFeaturesConfig().getInt("global-max-context-tokens", 32000);
        }

        if (maxContext <= 0) {
            return usesOwnKey ? 128000 : 32000;
        }

        return maxContext;
    }

    public boolean isAutoSummaryEnabled(Player player) {
        // A player with no cached entry reads as enabled, matching the load default.
        return playerSettingsCache.getOrDefault(player.getUniqueId(), new PlayerSettings(true, 128000)).isAutoSummaryEnabled();
    }

    public void toggleAutoSummary(Player player) {
        PlayerSettings settings = playerSettingsCache.get(player.getUniqueId());
        if (settings != null) {
            settings.setAutoSummaryEnabled(!settings.isAutoSummaryEnabled());
            savePlayerSettings(player);
        }
    }

    public void setPlayerMaxContext(Player player, int maxContext) {
        PlayerSettings settings = playerSettingsCache.get(player.getUniqueId());
        if (settings != null) {
            settings.setMaxContext(maxContext);
            savePlayerSettings(player);
        }
    }

    private File getPlayerSettingsFile(Player player) {
        // The directory name joins the current player name with the UUID, so a different name for
        // the same UUID maps to a different settings file.
        File playerDir = new File(plugin.getDataFolder(), "playerdata/" + player.getName() + "-" + player.getUniqueId().toString());
        if (!playerDir.exists()) {
            playerDir.mkdirs();
        }
        return new File(playerDir, "settings.yml");
    }

    public static class PlayerSettings {
        private boolean autoSummaryEnabled;
        private int maxContext;

        public PlayerSettings(boolean autoSummaryEnabled, int maxContext) {
            this.autoSummaryEnabled = autoSummaryEnabled;
            this.maxContext = maxContext;
        }

        public boolean isAutoSummaryEnabled() { return autoSummaryEnabled; }
        public void setAutoSummaryEnabled(boolean autoSummaryEnabled) { this.autoSummaryEnabled = autoSummaryEnabled; }
        public int getMaxContext() { return maxContext; }
        public void setMaxContext(int maxContext) { this.maxContext = maxContext; }
    }
}
