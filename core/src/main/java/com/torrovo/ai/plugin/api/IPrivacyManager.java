package com.torrovo.ai.plugin.api;

import java.util.UUID;

/**
 * Stores a per-player opt-out flag that can be queried or set.
 */
public interface IPrivacyManager {
    boolean isPlayerOptedOut(UUID playerId);
    void setPlayerOptOut(UUID playerId, boolean optOut);
}
