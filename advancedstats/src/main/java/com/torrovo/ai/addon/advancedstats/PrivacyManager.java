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
 * Per-player on/off switches for displayed stats, stored as one YAML file per UUID under
 * playerprivacy, with fallbacks taken from the bundled privacy.yml.
 */
public class PrivacyManager {
    private final File playerPrivacyFolder;
    private FileConfiguration defaultConfig;

    public PrivacyManager(File dataFolder) {
        this.playerPrivacyFolder = new File(dataFolder, "playerprivacy");
        if (!playerPrivacyFolder.exists()) {
            playerPrivacyFolder.mkdirs();
        }
        loadDefaults(new File(dataFolder, "privacy.yml"));
    }

    /**
     * If privacy.yml is not on the classpath an empty configuration is used, so defaultConfig is
     * never null after construction. A privacy.yml in the data folder is read over it.
     */
    private void loadDefaults(File privacyFile) {
        InputStream defaultConfigStream = getClass().getClassLoader().getResourceAsStream("privacy.yml");
        if (defaultConfigStream != null) {
            defaultConfig = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultConfigStream));
        } else {
            defaultConfig = new YamlConfiguration();
        }
        if (privacyFile.exists()) {
            YamlConfiguration serverConfig = YamlConfiguration.loadConfiguration(privacyFile);
            serverConfig.setDefaults(defaultConfig);
            defaultConfig = serverConfig;
        }
    }

    private File getPlayerFile(OfflinePlayer player) {
        return new File(playerPrivacyFolder, player.getUniqueId().toString() + ".yml");
    }

    /**
     * The first lookup for a player creates their file and copies the bundled defaults into it. If
     * creating or saving fails, an empty in-memory configuration is returned; setFeatureEnabled
     * still tries to save it.
     */
    private FileConfiguration getPlayerConfig(OfflinePlayer player) {
        File playerFile = getPlayerFile(player);
        if (!playerFile.exists()) {
            try {
                playerFile.createNewFile();
                YamlConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
                if (defaultConfig != null) {
                    playerConfig.setDefaults(defaultConfig);
                    playerConfig.options().copyDefaults(true);
                    playerConfig.save(playerFile);
                }
                return playerConfig;
            } catch (IOException e) {
                return new YamlConfiguration();
            }
        }
        return YamlConfiguration.loadConfiguration(playerFile);
    }

    public boolean isFeatureEnabled(OfflinePlayer player, String feature) {
        // Lookup order is the player's own key, then "default.<feature>" in privacy.yml, then
        // true. Unknown feature names therefore read as enabled.
        return getPlayerConfig(player).getBoolean(feature, defaultConfig.getBoolean("default." + feature, true));
    }

    /**
     * Reloads from disk, changes one key, and saves the whole file, so any other keys in the
     * player's file are kept.
     */
    public void setFeatureEnabled(OfflinePlayer player, String feature, boolean enabled) {
        FileConfiguration playerConfig = getPlayerConfig(player);
        playerConfig.set(feature, enabled);
        try {
            playerConfig.save(getPlayerFile(player));
        } catch (IOException e) {
            // Failed to save
        }
    }

    public String getPrivacyStatus(OfflinePlayer player, String feature) {
        // Returns text with ampersand color codes; the caller must translate them before display.
        return isFeatureEnabled(player, feature) ? "&aOn" : "&cOff";
    }

    public List<String> getAllFeatures() {
        return List.of(
            "health", "hunger", "deaths", "kills", "kd",
            "blocks_mined", "blocks_placed", "distance_traveled",
            "playtime", "afk", "afktime", "streak", "location", "stats",
            "bow_accuracy", "crossbow_accuracy", "damage_dealt", "damage_taken",
            "highest_hit", "shield_blocks", "ores_mined", "items_crafted",
            "items_enchanted", "mob_kills", "jumps", "sneak_time",
            "chat", "deaths_breakdown", "inventory"
        );
    }

    public int getAfkTimer() {
        // Read from privacy.yml, never from per-player files; the value is 8 when the key is
        // absent.
        return defaultConfig.getInt("afk.kick-timer", 8);
    }

    public List<String> getAdminRecipients() {
        return defaultConfig.getStringList("admin-recipients");
    }
}
