package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.ApiKeyManager;
import com.torrovo.ai.plugin.NSRAIPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.scheduler.BukkitRunnable;

/**
 * Tracks temporary rate-limit cooldowns for keys. Global keys are indexed by their key string and
 * player keys by player UUID and key ID; values are expiry times in epoch milliseconds.
 */
public class OverloadedKeyManager {

    private final NSRAIPlugin plugin;
    // Untuk Global Key: <API_KEY_STRING, EXPIRY_TIME_MS>
    private final Map<String, Long> globalKeyCooldowns = new ConcurrentHashMap<>();

    // Untuk Player Key: <PlayerUUID, Map<KeyID, ExpiryTimeInMillis>>
    private final Map<UUID, Map<String, Long>> playerKeyCooldowns = new ConcurrentHashMap<>();

    private final long globalCooldownDuration;
    private final long playerCooldownDuration;

    public OverloadedKeyManager(NSRAIPlugin plugin, long globalCooldownDuration, long playerCooldownDuration) {
        this.plugin = plugin;
        this.globalCooldownDuration = globalCooldownDuration;
        this.playerCooldownDuration = playerCooldownDuration;
        startCleanupTask();
    }

    // --- Global Key Methods (Stateless String) ---

    public void setOverloaded(ApiKeyManager.ApiKey key) {
        key.setStatus(ApiKeyManager.ApiKey.KeyStatus.OVERLOADED);
        // Setting the same key overloaded again moves its expiry later rather than adding another
        // entry.
        globalKeyCooldowns.put(key.getKey(), System.currentTimeMillis() + this.globalCooldownDuration);
        // Only the last four characters of the key are logged; keys of four characters or fewer
        // are masked completely.
        String maskedKey = (key.getKey().length() > 4) ? "***" + key.getKey().substring(key.getKey().length() - 4) : "***";
        plugin.getLogger().warning("Global API key " + maskedKey + " is now rate-limited for " + (this.globalCooldownDuration / 1000) + " seconds.");
    }

    // --- Player Key Methods (Stateful ID) ---

    public void setOverloaded(PlayerApiKeyManager.ApiKey key) {
        key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.OVERLOADED);
        playerKeyCooldowns
                .computeIfAbsent(key.getPlayerUuid(), k -> new ConcurrentHashMap<>())
                .put(key.getKeyId(), System.currentTimeMillis() + this.playerCooldownDuration);
        plugin.getLogger().warning("Player API key " + key.getKeyId() + " for player " + key.getPlayerUuid() + " is now rate-limited for " + (this.playerCooldownDuration / 1000) + " seconds.");
    }

    // --- Checking Logic ---

    public boolean isOverloaded(ApiKeyManager.ApiKey key) {
        Long cooldownEndTime = globalKeyCooldowns.get(key.getKey());
        if (cooldownEndTime != null) {
            long now = System.currentTimeMillis();
            if (now < cooldownEndTime) {
                return true;
            }
            globalKeyCooldowns.remove(key.getKey());
            key.setStatus(ApiKeyManager.ApiKey.KeyStatus.ACTIVE);
        }
        // OVERLOADED without an entry: the minute sweep dropped it, so the cooldown has run out.
        if (key.getStatus() == ApiKeyManager.ApiKey.KeyStatus.OVERLOADED) key.setStatus(ApiKeyManager.ApiKey.KeyStatus.ACTIVE);
        return false;
    }

    public boolean isOverloaded(PlayerApiKeyManager.ApiKey key) {
        Map<String, Long> playerSpecificCooldowns = playerKeyCooldowns.get(key.getPlayerUuid());
        if (playerSpecificCooldowns != null) {
            Long cooldownEndTime = playerSpecificCooldowns.get(key.getKeyId());
            if (cooldownEndTime != null) {
                long now = System.currentTimeMillis();
                if (now < cooldownEndTime) {
                    return true;
                }
                playerSpecificCooldowns.remove(key.getKeyId());
                key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.ACTIVE);
            }
        }
        // OVERLOADED without an entry: swept, or stored so before a restart, so the cooldown has run out.
        if (key.getStatus() == PlayerApiKeyManager.ApiKey.KeyStatus.OVERLOADED) key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.ACTIVE);
        return false;
    }

    // --- Cleanup Task ---

    private void startCleanupTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // The sweep only removes map entries; the next isOverloaded call on a swept key sets it ACTIVE.
                globalKeyCooldowns.entrySet().removeIf(entry -> currentTime >= entry.getValue());
                playerKeyCooldowns.forEach((playerUuid, keyMap) -> {
                    keyMap.entrySet().removeIf(entry -> currentTime >= entry.getValue());
                });
                // Empty per-player maps are removed after their entries are pruned, so players
                // without cooldowns don't pile up in the map.
                playerKeyCooldowns.entrySet().removeIf(entry -> entry.getValue().isEmpty());
            }
        }.runTaskTimerAsynchronously(plugin, 1200L, 1200L); // Run every minute
    }

    // --- Admin Methods ---

    /**
     * Removes an overloaded status from a player's key immediately.
     * @param playerUuid The UUID of the player.
     * @param keyId The ID of the key to un-stun.
     * @return true if a status was cleared, false otherwise.
     */
    public boolean clearOverloadedStatus(UUID playerUuid, String keyId) {
        Map<String, Long> playerSpecificCooldowns = playerKeyCooldowns.get(playerUuid);
        // The key status is reset only if a cooldown entry was actually removed.
        if (playerSpecificCooldowns != null && playerSpecificCooldowns.remove(keyId) != null) {

            // Also update the key's status in its manager to reflect reality immediately
            PlayerApiKeyManager.ApiKey key = plugin.getPlayerApiKeyManager().getKey(playerUuid, keyId);
            if (key != null) {
                key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.ACTIVE);
            }

            return true;
        }
        return false;
    }

    /**
     * Removes an overloaded status from a GLOBAL key immediately by its key string.
     * @param keyString The string of the global API key to un-stun.
     * @return true if a status was cleared, false otherwise.
     */
    public boolean clearGlobalOverloadedStatus(String keyString) {
        if (globalKeyCooldowns.remove(keyString) == null) {
            return false; // Key was not on cooldown anyway
        }

        // Also update the key's status in its manager to reflect reality immediately
        for (ApiKeyManager.ApiKey key : plugin.getApiKeyManager().getApiKeys()) {
            // The status is reset only on the first key whose string matches.
            if (key.getKey().equals(keyString)) {
                key.setStatus(ApiKeyManager.ApiKey.KeyStatus.ACTIVE);
                break;
            }
        }
        return true;
    }
}
