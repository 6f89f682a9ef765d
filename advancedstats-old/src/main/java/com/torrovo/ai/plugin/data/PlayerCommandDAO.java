package com.torrovo.ai.plugin.data;

import java.util.List;
import java.util.UUID;

/**
 * Interface for Data Access Object (DAO) to interact with player command history.
 */
public interface PlayerCommandDAO {

    void addCommand(UUID playerId, String command);

    /**
     * Returns at most limit recorded commands for this player.
     */
    List<String> getPlayerCommands(UUID playerId, int limit);
}
