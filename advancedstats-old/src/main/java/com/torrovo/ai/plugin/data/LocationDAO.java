package com.torrovo.ai.plugin.data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

/**
 * Interface for Data Access Object (DAO) to interact with player-related location data.
 */
public interface LocationDAO {

    /**
     * The type tag separates location kinds; extra holds free text stored with the entry.
     */
    void addLocation(UUID playerId, String type, Location location, String extra);

    /**
     * Returns the most recent location recorded for this player and type.
     */
    Location getLastLocation(UUID playerId, String type);

    // Returns death locations paired with their extra info.
    List<Map.Entry<Location, String>> getDeathHistoryWithExtra(UUID playerId, int limit);

    /**
     * Removes all but the keepCount newest death entries.
     */
    void deleteOldestDeathHistory(UUID playerId, int keepCount);
}
