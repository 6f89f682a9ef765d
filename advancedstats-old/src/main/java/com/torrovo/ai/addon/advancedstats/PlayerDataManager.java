/*
 * Stores each player's PlayerData as a YAML file named by UUID in a playerdata folder, with no
 * cache in memory. Every getPlayerData call reads the file, and every savePlayerData call reads it
 * again and rewrites it. Callers therefore load, change and save in that order, since a save of an
 * older record would overwrite newer values.
 */
package com.torrovo.ai.addon.advancedstats;

import com.torrovo.ai.plugin.api.NSRaiAPI;

import java.io.File;
import java.io.IOException;

import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * A manager for saving and loading player data.
 */
public class PlayerDataManager {

    private final NSRaiAPI api;
    private final File playerDataFolder;

    /**
     * Creates the playerdata folder inside the given folder when it is absent.
     */
    public PlayerDataManager(NSRaiAPI api, File dataFolder) {
        this.api = api;
        this.playerDataFolder = new File(dataFolder, "playerdata");
        if (!playerDataFolder.exists()) {
            playerDataFolder.mkdirs();
        }
    }

    /**
     * A player with no file gets a fresh record with zero counters and health 20.0. Keys missing
     * from an existing file read as 0 through Bukkit's defaults, so a file without a health key
     * gives 0.0, not 20.0.
     */
    public PlayerData getPlayerData(OfflinePlayer player) {
        File playerFile = new File(playerDataFolder, player.getUniqueId().toString() + ".yml");
        if (!playerFile.exists()) {
            return new PlayerData(player.getName());
        }

        FileConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
        // The name comes from the live OfflinePlayer, not from the playerName key stored in the
        // file.
        PlayerData data = new PlayerData(player.getName());
        data.setTimePlayed(playerConfig.getLong("timePlayed"));
        data.setTimesJoined(playerConfig.getInt("timesJoined"));
        data.setHealth(playerConfig.getDouble("health"));
        data.setTimesKilled(playerConfig.getInt("timesKilled"));
        data.setPlayersKilled(playerConfig.getInt("playersKilled"));
        data.setBlocksBroken(playerConfig.getLong("blocksBroken"));
        data.setBlocksPlaced(playerConfig.getLong("blocksPlaced"));
        data.setDistanceTraveled(playerConfig.getLong("distanceTraveled"));
        data.setPvpStreak(playerConfig.getInt("pvpStreak"));
        data.setTotalAfkTime(playerConfig.getLong("totalAfkTime"));

        return data;
    }

    public void savePlayerData(OfflinePlayer player, PlayerData data) {
        File playerFile = new File(playerDataFolder, player.getUniqueId().toString() + ".yml");
        // Loads the existing file first so that keys this method does not set survive the rewrite;
        // a missing file loads as empty and is created on save.
        FileConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);

        playerConfig.set("playerName", data.getPlayerName());
        playerConfig.set("timePlayed", data.getTimePlayed());
        playerConfig.set("timesJoined", data.getTimesJoined());
        playerConfig.set("health", data.getHealth());
        playerConfig.set("timesKilled", data.getTimesKilled());
        playerConfig.set("playersKilled", data.getPlayersKilled());
        playerConfig.set("blocksBroken", data.getBlocksBroken());
        playerConfig.set("blocksPlaced", data.getBlocksPlaced());
        playerConfig.set("distanceTraveled", data.getDistanceTraveled());
        playerConfig.set("pvpStreak", data.getPvpStreak());
        playerConfig.set("totalAfkTime", data.getTotalAfkTime());

        try {
            playerConfig.save(playerFile);
        } catch (IOException e) {
            api.getLogger().severe("Could not save player data for " + player.getName());
        }
    }
}
