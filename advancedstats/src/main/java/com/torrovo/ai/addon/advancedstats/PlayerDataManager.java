/*
 * Stores each player's PlayerData as one YAML file, named by the player's UUID, under a playerdata
 * subfolder of the given directory. getPlayerData builds a fresh object and fills it key by key
 * from the file. savePlayerData rebuilds the whole file from the object, so the key names in the
 * two methods must stay in step; a key spelled differently reads back as zero. Nothing is cached,
 * and every call goes to disk.
 */
package com.torrovo.ai.addon.advancedstats;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerDataManager {
    private final File playerDataFolder;

    public PlayerDataManager(File dataFolder) {
        // The folder is created once, here, and the boolean returned by mkdirs is not checked. If
        // the folder is missing, later saves end in IOException, which savePlayerData logs.
        this.playerDataFolder = new File(dataFolder, "playerdata");
        if (!playerDataFolder.exists()) {
            playerDataFolder.mkdirs();
        }
    }

    public PlayerData getPlayerData(OfflinePlayer player) {
        // The file is keyed by UUID rather than by name, so a renamed player keeps the same file.
        File playerFile = new File(playerDataFolder, player.getUniqueId().toString() + ".yml");
        // The name comes from the live player, not from the stored playerName key, which is
        // written on save but never read back.
        PlayerData data = new PlayerData(player.getName());

        // With no file yet, the caller gets a new object with zeroed counters and 20.0 health.
        if (!playerFile.exists()) {
            return data;
        }

        // loadConfiguration logs and ignores read errors, so an unreadable file behaves like one
        // with no keys.
        YamlConfiguration playerConfig = YamlConfiguration.loadConfiguration(playerFile);
        // Each getter called without a default returns zero when its key is missing. For example,
        // a file without arrowsHit yields 0, and a file without health yields 0.0, not 20.0.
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

        data.setArrowsHit(playerConfig.getInt("arrowsHit"));
        data.setArrowsShot(playerConfig.getInt("arrowsShot"));
        data.setCrossbowHits(playerConfig.getInt("crossbowHits"));
        data.setCrossbowShots(playerConfig.getInt("crossbowShots"));
        data.setTotalDamageDealt(playerConfig.getDouble("totalDamageDealt"));
        data.setTotalDamageTaken(playerConfig.getDouble("totalDamageTaken"));
        data.setHighestSingleHit(playerConfig.getDouble("highestSingleHit"));
        data.setShieldBlocks(playerConfig.getInt("shieldBlocks"));
        data.setOresMined(playerConfig.getInt("oresMined"));
        data.setItemsCrafted(playerConfig.getInt("itemsCrafted"));
        data.setItemsEnchanted(playerConfig.getInt("itemsEnchanted"));
        data.setMobKills(playerConfig.getInt("mobKills"));
        data.setJumps(playerConfig.getInt("jumps"));
        data.setSneakTime(playerConfig.getLong("sneakTime"));
        data.setTotalChats(playerConfig.getInt("totalChats"));
        data.setTotalChatChars(playerConfig.getLong("totalChatChars"));
        data.setDeathsByPlayer(playerConfig.getInt("deathsByPlayer"));
        data.setDeathsByMob(playerConfig.getInt("deathsByMob"));
        data.setDeathsByEnvironment(playerConfig.getInt("deathsByEnvironment"));

        return data;
    }

    public void savePlayerData(OfflinePlayer player, PlayerData data) {
        File playerFile = new File(playerDataFolder, player.getUniqueId().toString() + ".yml");
        // This starts from a new empty configuration rather than the file on disk, so any key not
        // set below is dropped when the file is saved.
        YamlConfiguration playerConfig = new YamlConfiguration();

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

        playerConfig.set("arrowsHit", data.getArrowsHit());
        playerConfig.set("arrowsShot", data.getArrowsShot());
        playerConfig.set("crossbowHits", data.getCrossbowHits());
        playerConfig.set("crossbowShots", data.getCrossbowShots());
        playerConfig.set("totalDamageDealt", data.getTotalDamageDealt());
        playerConfig.set("totalDamageTaken", data.getTotalDamageTaken());
        playerConfig.set("highestSingleHit", data.getHighestSingleHit());
        playerConfig.set("shieldBlocks", data.getShieldBlocks());
        playerConfig.set("oresMined", data.getOresMined());
        playerConfig.set("itemsCrafted", data.getItemsCrafted());
        playerConfig.set("itemsEnchanted", data.getItemsEnchanted());
        playerConfig.set("mobKills", data.getMobKills());
        playerConfig.set("jumps", data.getJumps());
        playerConfig.set("sneakTime", data.getSneakTime());
        playerConfig.set("totalChats", data.getTotalChats());
        playerConfig.set("totalChatChars", data.getTotalChatChars());
        playerConfig.set("deathsByPlayer", data.getDeathsByPlayer());
        playerConfig.set("deathsByMob", data.getDeathsByMob());
        playerConfig.set("deathsByEnvironment", data.getDeathsByEnvironment());

        try {
            // Writes the whole file in one call. On IOException the error is logged with the
            // player's name and swallowed, so the caller cannot tell that the save failed.
            playerConfig.save(playerFile);
        } catch (IOException e) {
            Bukkit.getLogger().severe("Could not save player data for " + player.getName() + ": " + e.getMessage());
        }
    }
}
