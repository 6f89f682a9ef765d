package com.torrovo.ai.plugin.api;

import java.util.List;
import java.util.UUID;

/**
 * Per-player API keys: each is added with a provider type and returned as IApiKey, and removal
 * takes the raw key string.
 */
public interface IPlayerApiKeyManager {
    void addPlayerApiKey(UUID playerId, String apiKey, IApiKeyManager.IApiKey.ApiKeyType type);
    void removePlayerApiKey(UUID playerId, String apiKey);
    List<IApiKeyManager.IApiKey> getPlayerApiKeys(UUID playerId);
    boolean hasApiKeys(UUID playerId);
    void clearApiKeys(UUID playerId);
}
