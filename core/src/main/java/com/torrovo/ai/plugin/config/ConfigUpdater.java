/*
 * Brings the user's config.yml and features.yml up to date with the copies bundled in the plugin
 * jar. It copies bundled files that are missing on disk, moves keys that now belong in
 * features.yml out of config.yml, and then fills in any path the bundled defaults have that the
 * user's files lack. Values already in features.yml are never overwritten, and config.yml values
 * are only ever moved, not replaced.
 */
package com.torrovo.ai.plugin.config;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigUpdater {
    private final NSRAIPlugin plugin;

    public ConfigUpdater(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The order matters: the user's features.yml is read before the bundled one is copied, keys are
     * moved from config.yml into features.yml next, then missing keys are added. Both files are
     * saved only when some step changed something.
     */
    public void updateConfigs() {
        saveDefaultConfig("config.yml");

        FileConfiguration currentConfig = loadConfig("config.yml");
        // features.yml is loaded before the bundled copy is written, so on a first upgrade with no
        // features.yml this is an empty configuration and the transfer step can still move keys
        // from config.yml. The later save then overwrites the freshly copied file with this
        // in-memory version.
        FileConfiguration currentFeatures = loadConfig("features.yml");
        saveDefaultConfig("features.yml");
        FileConfiguration defaultConfig = loadDefaultConfig("config.yml");
        FileConfiguration defaultFeatures = loadDefaultConfig("features.yml");

        boolean changed = false;
        // Keys that the default features.yml defines but are still in the user's config.yml are
        // moved across before any default is added, so older setups keep their values after those
        // keys moved files.
        changed |= transferSettings(currentConfig, currentFeatures, defaultFeatures);

        changed |= updateConfigFile(currentConfig, defaultConfig);
        changed |= updateConfigFile(currentFeatures, defaultFeatures);

        if (changed) {
            try {
                // If writing config.yml throws, features.yml is not saved either, and only the
                // error is logged.
                currentConfig.save(new File(plugin.getDataFolder(), "config.yml"));
                currentFeatures.save(new File(plugin.getDataFolder(), "features.yml"));
                plugin.getLogger().info("Configurations updated to the latest version.");
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save updated configurations.");
            }
        }
    }

    private boolean updateConfigFile(FileConfiguration currentConfig, FileConfiguration defaultConfig) {
        boolean changed = false;
        // getKeys(true) walks every nested path, sections included, so a user file missing, for
        // example, chat-colors.ai gets just that path added, while keys found only in the user
        // file are left in place.
        for (String key : defaultConfig.getKeys(true)) {
            if (!currentConfig.contains(key)) {
                currentConfig.set(key, defaultConfig.get(key));
                changed = true;
            }
        }
        return changed;
    }

    private boolean transferSettings(FileConfiguration currentConfig, FileConfiguration currentFeatures, FileConfiguration defaultFeatures) {
        boolean changed = false;
        for (String key : defaultFeatures.getKeys(true)) {
            // Moves a key only when features.yml lacks the path, so a value already there wins and
            // the config.yml copy is left alone.
            if (currentConfig.contains(key) && !currentFeatures.contains(key)) {
                currentFeatures.set(key, currentConfig.get(key));
                // Setting null removes the path from config.yml, so the moved key does not live in
                // both files.
                currentConfig.set(key, null);
                changed = true;
            }
        }
        return changed;
    }

    private FileConfiguration loadConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        return YamlConfiguration.loadConfiguration(file);
    }

    private FileConfiguration loadDefaultConfig(String fileName) {
        InputStream inputStream = plugin.getResource(fileName);
        if (inputStream != null) {
            try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                return YamlConfiguration.loadConfiguration(reader);
            } catch (IOException e) {
                plugin.getLogger().severe("Error reading default config stream: " + fileName);
            }
        }
        // An empty configuration is returned when the resource is missing or cannot be read, which
        // turns the default-filling and transfer steps into no-ops for that file.
        return new YamlConfiguration();
    }

    private void saveDefaultConfig(String fileName) {
        File file = new File(plugin.getDataFolder(), fileName);
        // The exists check stops an edited user file from being replaced by the bundled one.
        if (!file.exists()) {
            plugin.saveResource(fileName, false);
        }
    }
}
