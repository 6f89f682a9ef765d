/*
 * Holds pending confirmations under random six-digit codes for up to two minutes each.
 * createConfirmation stores an entry under a code not yet in use. getConfirmation and
 * findConfirmationCode look entries up and drop expired ones as they go, and a repeating
 * background task sweeps out the rest. The map is concurrent because the sweep runs off the main
 * thread.
 */
package com.torrovo.ai.plugin.util;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.scheduler.BukkitRunnable;

public class ConfirmationManager {

    private final NSRAIPlugin plugin;
    private final Map<String, ConfirmationEntry> pendingConfirmations;
    private final long EXPIRATION_TIME_MILLIS = 120000L;

    public ConfirmationManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.pendingConfirmations = new ConcurrentHashMap<>();
        startCleanupTask();
    }

    private String generateCode() {
        // The upper bound is exclusive, so codes run from 100000 to 999999 and always have six
        // digits.
        int code = ThreadLocalRandom.current().nextInt(100000, 1000000);
        return String.valueOf(code);
    }

    public String createConfirmation(UUID playerId, String actionType, String originalContent, String aiResponse) {
        // Makes up to 100 random tries for an unused code and throws if every one collides.
        for (int attempts = 0; attempts < 100; attempts++) {
            String code = generateCode();
            if (!pendingConfirmations.containsKey(code)) {
                pendingConfirmations.put(code, new ConfirmationEntry(playerId, actionType, originalContent, aiResponse));
                return code;
            }
        }
        throw new IllegalStateException("Could not generate unique confirmation code");
    }

    public ConfirmationEntry getConfirmation(String code) {
        ConfirmationEntry entry = pendingConfirmations.get(code);
        // Expired entries are also removed here, so a code is refused as soon as it passes two
        // minutes, even before the next sweep.
        if (entry != null && (System.currentTimeMillis() - entry.getTimestamp()) > EXPIRATION_TIME_MILLIS) {
            pendingConfirmations.remove(code);
            return null;
        }
        return entry;
    }

    public void removeConfirmation(String code) {
        pendingConfirmations.remove(code);
    }

    /**
     * Returns a matching code or null; if a player has several entries of the same type, which one
     * comes back depends on map iteration order.
     */
    public String findConfirmationCode(UUID playerId, String actionType) {
        cleanupExpiredConfirmations();
        for (Map.Entry<String, ConfirmationEntry> mapEntry : pendingConfirmations.entrySet()) {
            ConfirmationEntry entry = mapEntry.getValue();
            if (entry.getPlayerId().equals(playerId) && entry.getActionType().equals(actionType)) {
                return mapEntry.getKey();
            }
        }
        return null;
    }

    public Map<String, ConfirmationEntry> getPendingConfirmations() {
        return Collections.unmodifiableMap(pendingConfirmations);
    }

    public void cleanupExpiredConfirmations() {
        pendingConfirmations.entrySet().removeIf(entry ->
                (System.currentTimeMillis() - entry.getValue().getTimestamp()) > EXPIRATION_TIME_MILLIS
        );
    }

    private void startCleanupTask() {
        // Sweeps every 600 ticks, about 30 seconds at 20 TPS, starting after the first 600 ticks,
        // on an asynchronous scheduler thread.
        new BukkitRunnable() {
            @Override
            public void run() {
                cleanupExpiredConfirmations();
            }
        }.runTaskTimerAsynchronously(plugin, 600L, 600L);
    }
}
