package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.ApiKeyManager;
import com.torrovo.ai.plugin.NSRAIPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Keys the players bring themselves. Session keys live only in memory and are gone when the player
 * quits; stored keys are kept encrypted by ApiKeyStorage, loaded on join and saved and dropped on
 * quit. Keys are held per player by key ID (a stored key's ID is its project ID), in the order
 * they were added.
 */
public class PlayerApiKeyManager {

    private final NSRAIPlugin plugin;
    private final ApiKeyStorage storage;
    private final Map<UUID, Map<String, ApiKey>> playerKeys = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> fallbackSettings = new ConcurrentHashMap<>();

    public PlayerApiKeyManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.storage = new ApiKeyStorage(plugin);
    }

    // --- Join / Quit ---

    public void loadPlayerKeys(Player player) {
        Map<String, ApiKey> keys = keysOf(player.getUniqueId());
        synchronized (keys) {
            storage.loadKeysForPlayer(player.getUniqueId(), keys);
        }
    }

    /**
     * Stored keys are saved first, so status and counters changed during play reach disk.
     */
    public void unloadPlayerKeys(Player player) {
        fallbackSettings.remove(player.getUniqueId());
        Map<String, ApiKey> keys = playerKeys.remove(player.getUniqueId());
        if (keys == null) return;
        for (ApiKey key : copyOf(keys)) {
            saveIfStored(key);
        }
    }

    // --- Lookup ---

    public Collection<ApiKey> getAllKeys(UUID playerUuid) {
        Map<String, ApiKey> keys = playerKeys.get(playerUuid);
        return keys == null ? new ArrayList<>() : copyOf(keys);
    }

    public Collection<ApiKey> getAllKeys(Player player) {
        return getAllKeys(player.getUniqueId());
    }

    public boolean hasApiKeys(UUID playerUuid) {
        Map<String, ApiKey> keys = playerKeys.get(playerUuid);
        return keys != null && !keys.isEmpty();
    }

    public ApiKey getKey(UUID playerUuid, String keyId) {
        Map<String, ApiKey> keys = playerKeys.get(playerUuid);
        return keys == null ? null : keys.get(keyId);
    }

    public ApiKey getKey(Player player, String keyId) {
        return getKey(player.getUniqueId(), keyId);
    }

    /**
     * The key in use (USING), else the first ACTIVE key, else null.
     */
    public ApiKey getActiveKey(UUID playerUuid) {
        Collection<ApiKey> keys = getAllKeys(playerUuid);
        return keys.stream().filter(k -> k.getStatus() == ApiKey.KeyStatus.USING).findFirst()
                .orElse(keys.stream().filter(k -> k.getStatus() == ApiKey.KeyStatus.ACTIVE).findFirst().orElse(null));
    }

    public ApiKey getMostRecentSessionKey(UUID playerUuid) {
        ApiKey mostRecent = null;
        for (ApiKey key : getAllKeys(playerUuid)) {
            if (key.getStorageMode() == ApiKey.StorageMode.SESSION) mostRecent = key;
        }
        return mostRecent;
    }

    // --- Adding ---

    /**
     * Returns null, after telling the player, when the text is not a Gemini, Claude or OpenAI key.
     */
    public ApiKey addSessionKey(Player player, String apiKey) {
        String keyString = apiKey.trim();
        if (providerOf(keyString) == null) {
            player.sendMessage(ChatColor.RED + "That is not a Gemini (AIza...), Claude (sk-ant-...) or OpenAI (sk-...) API key.");
            return null;
        }
        ApiKey key = newKey(player.getUniqueId(), keyString, ApiKey.StorageMode.SESSION);
        Map<String, ApiKey> keys = keysOf(player.getUniqueId());
        synchronized (keys) {
            int n = 1;
            while (keys.containsKey("session-" + n)) n++;
            key.setKeyId("session-" + n);
            keys.put(key.getKeyId(), key);
        }
        return key;
    }

    public ApiKey addStoredKey(Player player, String apiKey, String projectId) {
        ApiKey key = newKey(player.getUniqueId(), apiKey.trim(), ApiKey.StorageMode.STORED);
        key.setProjectId(projectId);
        key.setKeyId(projectId);
        keysOf(player.getUniqueId()).put(projectId, key);
        storage.saveKey(key);
        return key;
    }

    /**
     * The session key is replaced by a new stored key whose ID is the project ID, so the session
     * key object keeps its own ID. Returns null when keyId is not a session key.
     */
    public ApiKey convertSessionKeyToStored(UUID playerUuid, String keyId, String projectId) {
        Map<String, ApiKey> keys = playerKeys.get(playerUuid);
        if (keys == null || projectId == null) return null;
        ApiKey storedKey;
        synchronized (keys) {
            ApiKey sessionKey = keys.get(keyId);
            if (sessionKey == null || sessionKey.getStorageMode() != ApiKey.StorageMode.SESSION) return null;
            storedKey = newKey(playerUuid, sessionKey.getApiKey(), ApiKey.StorageMode.STORED);
            storedKey.setProjectId(projectId);
            storedKey.setKeyId(projectId);
            storedKey.setModel(sessionKey.getModel());
            storedKey.setSaveChatHistory(sessionKey.isSaveChatHistory());
            storedKey.setStatus(sessionKey.getStatus());
            storedKey.setUsageCount(sessionKey.getUsageCount());
            storedKey.setFallbackCount(sessionKey.getFallbackCount());
            storedKey.setErrorCount(sessionKey.getErrorCount());
            storedKey.setAutoSummaryLimit(sessionKey.getAutoSummaryLimit());
            storedKey.setCreationDate(sessionKey.getCreationDate());
            keys.remove(keyId);
            keys.put(projectId, storedKey);
        }
        storage.saveKey(storedKey);
        return storedKey;
    }

    // --- Changing ---

    /**
     * Also writes a stored key to disk, with whatever else changed on it (CommandManager's timer
     * command relies on that for the status).
     */
    public ApiKey updateModel(Player player, String keyId, String model) {
        ApiKey key = getKey(player, keyId);
        if (key == null) return null;
        key.setModel(model);
        saveIfStored(key);
        return key;
    }

    public void setSaveChatHistory(UUID playerUuid, String keyId, boolean saveChatHistory) {
        ApiKey key = getKey(playerUuid, keyId);
        if (key == null) return;
        key.setSaveChatHistory(saveChatHistory);
        saveIfStored(key);
    }

    /**
     * keyId "all" sets every key of the player's. Returns how many keys were set (0: no such key).
     */
    public int setAutoSummaryLimit(Player player, String keyId, int percentage) {
        int count = 0;
        for (ApiKey key : getAllKeys(player)) {
            if (!keyId.equalsIgnoreCase("all") && !key.getKeyId().equals(keyId)) continue;
            key.setAutoSummaryLimit(percentage);
            saveIfStored(key);
            count++;
        }
        return count;
    }

    public boolean isFallbackEnabled(UUID playerUuid) {
        return fallbackSettings.computeIfAbsent(playerUuid, storage::loadPlayerFallbackSetting);
    }

    public void setFallbackEnabled(UUID playerUuid, boolean fallbackEnabled) {
        fallbackSettings.put(playerUuid, fallbackEnabled);
        storage.savePlayerSettings(playerUuid, fallbackEnabled);
    }

    // --- Deleting ---

    public ApiKey deleteKey(Player player, String keyId) {
        Map<String, ApiKey> keys = playerKeys.get(player.getUniqueId());
        ApiKey key = keys == null ? null : keys.remove(keyId);
        if (key != null && key.getStorageMode() == ApiKey.StorageMode.STORED) {
            storage.deleteKey(player.getUniqueId(), key.getProjectId());
        }
        return key;
    }

    public int deleteAllKeys(Player player) {
        int count = 0;
        for (ApiKey key : getAllKeys(player)) {
            if (deleteKey(player, key.getKeyId()) != null) count++;
        }
        return count;
    }

    // --- Helpers (also used by ApiKeyStorage) ---

    /**
     * The first and last four characters; keys of eight characters or fewer are masked completely.
     */
    public String maskApiKey(String apiKey) {
        if (apiKey == null || apiKey.length() <= 8) return "****";
        return apiKey.substring(0, 4) + "****" + apiKey.substring(apiKey.length() - 4);
    }

    /**
     * The provider follows the key's prefix; a key with no known prefix is tried as a Gemini key
     * (the provider's 401 then marks it INVALID). A missing model becomes the provider's default.
     */
    public void detectProviderAndModel(ApiKey key) {
        ApiKey.Provider provider = providerOf(key.getApiKey());
        key.provider = provider != null ? provider : ApiKey.Provider.GEMINI;
        if (key.getModel() == null || key.getModel().isEmpty()) {
            key.setModel(plugin.getDefaultModelForProvider(ApiKeyManager.ApiKey.Type.fromString(key.provider.name())));
        }
    }

    /** The provider by the key's prefix, as a server key reads it. */
    private ApiKey.Provider providerOf(String apiKey) {
        ApiKeyManager.ApiKey.Type type = apiKey == null ? null : new ApiKeyManager.ApiKey(apiKey).getType();
        return type == null ? null : ApiKey.Provider.valueOf(type.name());
    }

    /** Session keys live in memory only. */
    private void saveIfStored(ApiKey key) {
        if (key.getStorageMode() == ApiKey.StorageMode.STORED) storage.saveKey(key);
    }

    private ApiKey newKey(UUID playerUuid, String apiKey, ApiKey.StorageMode storageMode) {
        ApiKey key = new ApiKey();
        key.setPlayerUuid(playerUuid);
        key.setApiKey(apiKey);
        key.setMaskedKey(maskApiKey(apiKey));
        key.setStorageMode(storageMode);
        key.setCreationDate(System.currentTimeMillis());
        detectProviderAndModel(key);
        return key;
    }

    private Map<String, ApiKey> keysOf(UUID playerUuid) {
        return playerKeys.computeIfAbsent(playerUuid, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    private List<ApiKey> copyOf(Map<String, ApiKey> keys) {
        synchronized (keys) {
            return new ArrayList<>(keys.values());
        }
    }

    public static class ApiKey {

        public enum KeyStatus {
            ACTIVE, INACTIVE, USING, OVERLOADED, LIMIT_REACHED, INVALID
        }

        public enum StorageMode {
            SESSION, STORED
        }

        /**
         * Same names as ApiKeyManager.ApiKey.Type, which callers map onto by name.
         */
        public enum Provider {
            GEMINI, CLAUDE, OPENAI
        }

        private UUID playerUuid;
        private String keyId;
        private String apiKey;
        private String maskedKey;
        private String projectId;
        private String model;
        private Provider provider;
        private StorageMode storageMode;
        private KeyStatus status = KeyStatus.ACTIVE;
        // Chat logging is off for a player's own key until "/ai apikey msg save true".
        private boolean saveChatHistory;
        private int usageCount;
        private int fallbackCount;
        private int errorCount;
        private long creationDate;
        // The share of free context at which auto-summary starts; -1 means the server's limit.
        private int autoSummaryLimit = -1;

        public UUID getPlayerUuid() { return playerUuid; }
        public void setPlayerUuid(UUID playerUuid) { this.playerUuid = playerUuid; }
        public String getKeyId() { return keyId; }
        public void setKeyId(String keyId) { this.keyId = keyId; }
        public String getApiKey() { return apiKey; }
        public void setApiKey(String apiKey) { this.apiKey = apiKey; }
        public String getMaskedKey() { return maskedKey; }
        public void setMaskedKey(String maskedKey) { this.maskedKey = maskedKey; }
        public String getProjectId() { return projectId; }
        public void setProjectId(String projectId) { this.projectId = projectId; }
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }
        public Provider getProvider() { return provider; }
        public StorageMode getStorageMode() { return storageMode; }
        public void setStorageMode(StorageMode storageMode) { this.storageMode = storageMode; }
        public KeyStatus getStatus() { return status; }
        public void setStatus(KeyStatus status) { this.status = status; }
        public boolean isSaveChatHistory() { return saveChatHistory; }
        public void setSaveChatHistory(boolean saveChatHistory) { this.saveChatHistory = saveChatHistory; }
        public int getUsageCount() { return usageCount; }
        public void setUsageCount(int usageCount) { this.usageCount = usageCount; }
        public void incrementUsageCount() { usageCount++; }
        public int getFallbackCount() { return fallbackCount; }
        public void setFallbackCount(int fallbackCount) { this.fallbackCount = fallbackCount; }
        public void incrementFallbackCount() { fallbackCount++; }
        public int getErrorCount() { return errorCount; }
        public void setErrorCount(int errorCount) { this.errorCount = errorCount; }
        public void incrementErrorCount() { errorCount++; }
        public long getCreationDate() { return creationDate; }
        public void setCreationDate(long creationDate) { this.creationDate = creationDate; }

        public int getAutoSummaryLimit() { return autoSummaryLimit; }
        public void setAutoSummaryLimit(int autoSummaryLimit) { this.autoSummaryLimit = autoSummaryLimit; }

        // No per-key context or auto-summary switch is kept: these show the player's own from
        // PlayerSettingsManager while they are online.
        public int getMaxContext() {
            Player player = Bukkit.getPlayer(playerUuid);
            if (player == null) return -1;
            return ((NSRAIPlugin) Bukkit.getPluginManager().getPlugin("NSR-AI")).getPlayerSettingsManager().getPlayerMaxContext(player);
        }

        public boolean isAutoSummary() {
            Player player = Bukkit.getPlayer(playerUuid);
            if (player == null) return false;
            return ((NSRAIPlugin) Bukkit.getPluginManager().getPlugin("NSR-AI")).getPlayerSettingsManager().isAutoSummaryEnabled(player);
        }
    }
}
