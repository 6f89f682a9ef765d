package com.torrovo.ai.plugin.api;

import com.torrovo.ai.plugin.data.InventorySnapshotDAO;
import com.torrovo.ai.plugin.data.LocationDAO;
import com.torrovo.ai.plugin.data.PlayerCommandDAO;
import com.torrovo.ai.plugin.data.PlayerDAO;
import com.torrovo.ai.plugin.data.StatDAO;

import java.util.UUID;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The main public API interface for the NSR-AI plugin.
 * Addons will use this to interact with the core plugin.
 */
public interface NSRaiAPI {
    /**
     * Data access objects for the shared player store.
     */
    PlayerDAO getPlayerDAO();
    StatDAO getStatDAO();
    LocationDAO getLocationDAO();
    InventorySnapshotDAO getInventorySnapshotDAO();
    FileConfiguration getConfig();
    Logger getLogger();
    /**
     * The Vault economy instance provided by the core plugin.
     */
    Economy getEconomy();
    Plugin getPlugin();
    /**
     * The time of the player's last recorded activity.
     */
    long getLastActivityTime(UUID playerId);
    /**
     * Whether the core plugin currently counts the player as inactive.
     */
    boolean isAfk(UUID playerId);
    PlayerCommandDAO getPlayerCommandDAO();
}
