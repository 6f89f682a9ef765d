/*
 * Keeps per-player privacy switches for named stat features, each stored as a boolean in its own
 * YAML file under the data folder, with a bundled privacy.yml supplying fallbacks and shared
 * settings. The constructor creates the folder and loads the defaults once; every later read or
 * write goes through getPlayerConfig, which re-reads the player's file from disk and creates it on
 * first access. setFeatureEnabled reads, changes and saves the whole file in one call, so no
 * in-memory state is cached between calls.
 */
package com.torrovo.ai.addon.advancedstats;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Manages player-specific privacy settings.
 */
public class PrivacyManager {

    /**
     * One YAML file per player lives here, named "<uuid>.yml" so a renamed player keeps it.
     */
    private final File playerPrivacyFolder;
    /**
     * Set once in the constructor and never null afterwards, because loadDefaults falls back to an
     * empty configuration.
     */
    private FileConfiguration defaultConfig;

    public PrivacyManager(File dataFolder) {
        this.playerPrivacyFolder = new File(dataFolder, "playerprivacy");
        if (!playerPrivacyFolder.exists()) {
            playerPrivacyFolder.mkdirs();
        }
        loadDefaults();
    }

    private void loadDefaults() {
        // privacy.yml is read from the plugin jar's classpath, not from the data folder, so server
        // owners cannot override it by editing a file.
        InputStream defaultConfigStream = getClass().getClassLoader().getResourceAsStream("privacy.yml");
        if (defaultConfigStream != null) {
            defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultConfigStream));
        } else {
            defaultConfig = new YamlConfiguration();
        }
    }

    private File getPlayerFile(OfflinePlayer player) {
        return new File(playerPrivacyFolder, player.getUniqueId().toString() + ".yml");
    }

    private FileConfiguration getPlayerConfig(OfflinePlayer player) {
        File playerFile = getPlayerFile(player);
        if (!playerFile.exists()) {
            try {
                // A new file is seeded with every default key copied in and saved, so it holds the
                // bundled values from the start.
                playerFile.createNewFile();
                FileConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
                if (defaultConfig != null) {
                    playerConfig.setDefaults(defaultConfig);
                    playerConfig.options().copyDefaults(true);
                    playerConfig.save(playerFile);
                }
                return playerConfig;
            } catch (IOException e) {
                e.printStackTrace();
                // On I/O failure an empty in-memory configuration is returned; reads then use
                // fallbacks and nothing is written to disk.
                return new YamlConfiguration();
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    public boolean isFeatureEnabled(OfflinePlayer player, String feature) {
        // Lookup order: the top-level key in the player's file, then "default.<feature>" in the
        // bundled defaults, then true; for example "kills" with neither present reports enabled.
        return getPlayerConfig(player).getBoolean(feature, defaultConfig.getBoolean("default." + feature, true));
    }

    public void setFeatureEnabled(OfflinePlayer player, String feature, boolean enabled) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        playerConfig.set(feature, enabled);
        try {
            playerConfig.save(getPlayerFile(player));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getPrivacyStatus(OfflinePlayer player, String feature) {
        // Returns "&a"/"&c" colour-code strings, so callers must translate the codes before
        // sending them to chat.
        return isFeatureEnabled(player, feature) ? "&aOn" : "&cOff";
    }

    public List<String> getAllFeatures() {
        // Fixed, immutable list of feature keys; callers cannot add to it.
        return List.of(
                "health",
                "hunger",
                "deaths",
                "kills",
                "kd",
                "blocks_mined",
                "blocks_placed",
                "distance_traveled",
                "playtime",
                "afk",
                "streak",
                "location",
                "stats"
        );
    }

    public int getAfkTimer() {
        // Falls back to 8 when the bundled file has no afk.kick-timer entry.
        return defaultConfig.getInt("afk.kick-timer", 8);
    }

    public List<String> getAdminRecipients() {
        // Yields an empty list when the key is absent.
        return defaultConfig.getStringList("admin-recipients");
    }
}
