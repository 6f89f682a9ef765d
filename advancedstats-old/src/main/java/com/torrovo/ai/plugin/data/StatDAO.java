package com.torrovo.ai.plugin.data;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Interface for Data Access Object (DAO) to interact with player stats.
 */
public interface StatDAO {

    /**
     * Adds amount to the named stat for this player.
     */
    void incrementStat(UUID playerId, String statName, long amount);

    long getStat(UUID playerId, String statName);

    void setStat(UUID playerId, String statName, long value);

    /**
     * Returns at most limit players with their value for the named stat.
     */
    List<Map.Entry<UUID, Long>> getTopStats(String statName, int limit);
}
