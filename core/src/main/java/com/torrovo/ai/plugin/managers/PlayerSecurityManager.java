/*
 * Derives, stores and caches one AES master key per player UUID, plus the salt used to derive it,
 * under player_keys/<uuid>/ in the plugin data folder. getPlayerMasterKey answers from the
 * in-memory cache when it can; otherwise it reads master.key, or creates a salt and a random
 * secret and derives the key. It does this under the static lock it shares with ApiKeyStorage, so
 * their file work does not interleave. clearCache drops a cached key so the next call reads it
 * from disk again.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PlayerSecurityManager {

    private final NSRAIPlugin plugin;
    private final File playerKeysBaseDir;
    /**
     * Maps each player UUID to the key already loaded or derived for it; entries stay until
     * clearCache removes them.
     */
    private final ConcurrentHashMap<UUID, SecretKey> keyCache = new ConcurrentHashMap<>();

    public PlayerSecurityManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.playerKeysBaseDir = new File(plugin.getDataFolder(), "player_keys");
        if (!playerKeysBaseDir.exists()) {
            playerKeysBaseDir.mkdirs();
        }
    }

    /**
     * Returns the same key object for a UUID on every call until clearCache runs. Only the first
     * call for a new player writes master.key; later calls read its raw bytes back as the AES key.
     */
    public SecretKey getPlayerMasterKey(UUID playerUuid) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException {
        // Check cache first
        SecretKey cachedKey = keyCache.get(playerUuid);
        if (cachedKey != null) {
            return cachedKey;
        }

        // Shares the file lock with ApiKeyStorage
        synchronized (ApiKeyStorage.fileLock) {
            // Check cache again inside lock
            cachedKey = keyCache.get(playerUuid);
            // A second thread that was waiting for the lock finds the key the first thread just
            // cached, so it does not generate and overwrite a second key.
            if (cachedKey != null) {
                return cachedKey;
            }

            File playerDir = new File(playerKeysBaseDir, playerUuid.toString());
            if (!playerDir.exists()) {
                playerDir.mkdirs();
            }

            File playerMasterKeyFile = new File(playerDir, "master.key");
            SecretKey masterKey;

            if (playerMasterKeyFile.exists()) {
                byte[] keyBytes = Files.readAllBytes(playerMasterKeyFile.toPath());
                // The stored bytes are wrapped directly, with no derivation step, because the file
                // holds the derived key itself.
                masterKey = new SecretKeySpec(keyBytes, "AES");
            } else {
                plugin.getLogger().info("[NSR-AI Security] Generating new master key for player " + playerUuid);
                
                // We use a player-specific salt
                byte[] salt = getOrCreatePlayerSalt(playerDir);
                byte[] secret = plugin.getSecurityUtil().generateRandomBytes(32); // Generate 256-bit secret
                
                // The random secret is never written to disk, so the key can only be recovered
                // from master.key, not re-derived from the salt.
                masterKey = plugin.getSecurityUtil().generateMasterKey(secret, salt);
                
                // Store the derived master key
                Files.write(playerMasterKeyFile.toPath(), masterKey.getEncoded());
            }

            keyCache.put(playerUuid, masterKey);
            return masterKey;
        }
    }

    /**
     * Takes no lock itself: getPlayerMasterKey calls it under the shared lock, but other callers of
     * this public method for a new directory could each write a different salt.
     */
    public byte[] getOrCreatePlayerSalt(File playerDir) throws IOException {
        // The salt is reused if salt.bin already exists, so a player whose master.key was deleted
        // gets a new key derived with the old salt and a fresh secret.
        File saltFile = new File(playerDir, "salt.bin");
        byte[] salt;
        if (saltFile.exists()) {
            salt = Files.readAllBytes(saltFile.toPath());
        } else {
            salt = plugin.getSecurityUtil().generateRandomBytes(16);
            Files.write(saltFile.toPath(), salt);
        }
        return salt;
    }

    public void clearCache(UUID playerUuid) {
        keyCache.remove(playerUuid);
    }
}
