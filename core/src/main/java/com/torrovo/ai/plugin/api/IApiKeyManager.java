/*
 * Pool of provider API keys, each tagged with a provider type and a status, from which callers ask
 * for the next available key.
 */
package com.torrovo.ai.plugin.api;

import java.util.List;

import org.bukkit.entity.Player;

public interface IApiKeyManager {

    interface IApiKey {
        String getKey();
        ApiKeyType getType();
        Status getStatus();

        enum ApiKeyType {
            GEMINI,
            CLAUDE,
            OPENAI
        }

        enum Status {
            VALID,
            INVALID,
            RATE_LIMITED
        }
    }

    List<IApiKey> getApiKeys();
    /**
     * Takes one string per provider, in the same order as the ApiKeyType constants.
     */
    void validateKeys(String geminiKeys, String claudeKeys, String openaiKeys);
    IApiKey getNextAvailableKey(String apiType);
    IApiKey getNextAvailableKey(String apiType, Player player);
}
