/*
 * Declares per-player persistence keyed by UUID: creating and checking records, session counts and
 * durations, first-join and last-seen times, and a public-data flag. Implementations decide the
 * storage and the units of the long values.
 */
package com.torrovo.ai.plugin.data;

import java.util.UUID;

/**
 * Interface for Data Access Object (DAO) to interact with player-related data.
 */
public interface PlayerDAO {

    void createPlayer(UUID playerId, String name);

    boolean playerExists(UUID playerId);

    void updatePlayerSessionStats(UUID playerId, long playtime);

    long getPlayerTotalPlaytime(UUID playerId);

    long getPlayerLongestSession(UUID playerId);

    long getPlayerShortestSession(UUID playerId);

    long getPlayerLastSeen(UUID playerId);

    int getPlayerSessionCount(UUID playerId);

    boolean isPlayerDataPublic(UUID playerId);

    void setPlayerDataPublic(UUID playerId, boolean isPublic);

    void updatePlayerLastSeen(UUID playerId);

    void incrementPlayerSessions(UUID playerId);

    long getPlayerFirstJoin(UUID playerId);
}
