/*
 * Holds every player's PlayerStats in a concurrent in-memory map keyed by UUID and persists the
 * whole map with Java serialization to advanced_stats.dat in an "NSR-AI" folder beside the
 * plugin's own data folder. The constructor loads that file; nothing is written until saveStats is
 * called, so changes made since the last save are lost if the process stops. All mutators go
 * through getPlayerStats, which creates an empty record on first use, and the bounded lists keep
 * only the newest entries.
 */
package com.torrovo.ai.advanced_stats.managers;

import com.torrovo.ai.advanced_stats.data.PlayerStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.plugin.java.JavaPlugin;

public class StatsManager {

    private final JavaPlugin plugin;
    private final Map<UUID, PlayerStats> statsMap = new ConcurrentHashMap<>();
    private final File statsFile;

    public StatsManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // The parent of the plugin's data folder is the server's plugins directory, so the file
        // lives outside this plugin's folder.
        File sharedDir = new File(plugin.getDataFolder().getParentFile(), "NSR-AI");
        if (!sharedDir.exists()) {
            sharedDir.mkdirs();
        }
        this.statsFile = new File(sharedDir, "advanced_stats.dat");
        loadStats();
    }

    public PlayerStats getPlayerStats(UUID uuid) {
        // Any lookup, including a read, inserts a blank record, so those players also appear in
        // getTopPlayers results.
        return statsMap.computeIfAbsent(uuid, k -> new PlayerStats());
    }

    public void incrementKills(UUID uuid) {
        getPlayerStats(uuid).setKills(getPlayerStats(uuid).getKills() + 1);
    }

    public void incrementDeaths(UUID uuid) {
        getPlayerStats(uuid).setDeaths(getPlayerStats(uuid).getDeaths() + 1);
    }

    public void incrementBlocksMined(UUID uuid) {
        getPlayerStats(uuid).setBlocksMined(getPlayerStats(uuid).getBlocksMined() + 1);
    }

    public void addDistanceTraveled(UUID uuid, double distance) {
        getPlayerStats(uuid).setDistanceTraveled(getPlayerStats(uuid).getDistanceTraveled() + distance);
    }

    public void addDeathLocation(UUID uuid, Location location) {
        PlayerStats stats = getPlayerStats(uuid);
        // Produces text like "world=world,x=10.3,y=64.0,z=-5.0", with one decimal place from
        // rounding.
        String locString = String.format("world=%s,x=%.1f,y=%.1f,z=%.1f", location.getWorld().getName(), location.getX(), location.getY(), location.getZ());
        stats.getDeathLocations().add(locString);
        // Adding a sixth entry drops index 0, the oldest, leaving the five newest.
        if (stats.getDeathLocations().size() > 5) { // Keep last 5 death locations
            stats.getDeathLocations().remove(0);
        }
    }

    public void addSessionInfo(UUID uuid, String sessionInfo) {
        PlayerStats stats = getPlayerStats(uuid);
        stats.getSessionHistory().add(sessionInfo);
        // Same trimming as death locations but capped at ten entries.
        if (stats.getSessionHistory().size() > 10) { // Keep last 10 sessions
            stats.getSessionHistory().remove(0);
        }
    }

    public List<Map.Entry<UUID, PlayerStats>> getTopPlayers(Comparator<Map.Entry<UUID, PlayerStats>> comparator, int count) {
        // The comparator is reversed, so callers pass an ascending order and receive highest
        // first; a count above the map size returns every entry.
        return statsMap.entrySet().stream()
                .sorted(comparator.reversed())
                .limit(count)
                .collect(Collectors.toList());
    }

    public void saveStats() {
        // Replaces the whole file each time; an unserializable PlayerStats surfaces here as an
        // IOException and is only logged.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(statsFile))) {
            oos.writeObject(statsMap);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save advanced player stats: " + e.getMessage());
        }
    }

    @SuppressWarnings("unchecked")
    public void loadStats() {
        // With no file the map stays empty and every player starts from zero.
        if (statsFile.exists()) {
            try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(statsFile))) {
                Object obj = ois.readObject();
                if (obj instanceof Map) {
                    // Loaded entries are merged into the current map, replacing any with the same
                    // UUID; file content that is not a Map is ignored without a log message.
                    statsMap.putAll((Map<UUID, PlayerStats>) obj);
                    plugin.getLogger().info("Advanced player stats loaded.");
                }
            } catch (IOException | ClassNotFoundException e) {
                plugin.getLogger().severe("Could not load advanced player stats: " + e.getMessage());
            }
        }
    }
}
