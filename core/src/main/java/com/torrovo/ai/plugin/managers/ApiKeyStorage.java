/*
 * Stores each player's API keys as one YAML file per project under player_keys/<uuid>/, with a
 * settings.yml in the same directory. saveKey encrypts a key three times in a row (a key derived
 * from player and project, then the player master key, then the server master key) and stores a
 * SHA-256 hash of the outer ciphertext. loadKeysForPlayer checks that hash, removes the layers in
 * reverse order and rebuilds ApiKey objects into the caller's map. When a player has no directory
 * yet, loading first migrates an older single file <uuid>.yml, whose entries used two layers or
 * plain text, by passing each entry through saveKey.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.util.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javax.crypto.SecretKey;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ApiKeyStorage {

    public static final Object fileLock = new Object(); // PlayerSecurityManager locks on it
    private final NSRAIPlugin plugin;
    /**
     * Root folder for all key data; each player gets a subdirectory named by the UUID string, and
     * the older format used <uuid>.yml files directly in it.
     */
    private final File keysFolder;

    /**
     * mkdirs also creates any missing parents of the data folder; its boolean result is not
     * checked here.
     */
    public ApiKeyStorage(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.keysFolder = new File(plugin.getDataFolder(), "player_keys");
        if (!keysFolder.exists()) {
            keysFolder.mkdirs();
        }
    }

    /**
     * Returns true only after the file is saved; encryption or I/O errors are caught and give
     * false. loadKeysForPlayer depends on the exact layer order used here, since it removes the
     * layers server first, then player, then user.
     */
    public boolean saveKey(PlayerApiKeyManager.ApiKey key) {
        File playerDir = new File(keysFolder, key.getPlayerUuid().toString());
        if (!playerDir.exists()) {
            playerDir.mkdirs();
        }
        // The project id becomes the file name, and loadKeysForPlayer reads it back from that
        // name, so the file name is the only place the id is taken from on load.
        File keyFile = new File(playerDir, key.getProjectId() + ".yml");
        // An existing file is loaded first so that entries not set below survive a resave; a
        // missing file gives an empty configuration.
        FileConfiguration config = YamlConfiguration.loadConfiguration(keyFile);

        try {
            // Triple-layer encryption
            SecurityUtil securityUtil = plugin.getSecurityUtil();
            PlayerSecurityManager playerSecurityManager = plugin.getPlayerSecurityManager();

            // 1. Derive user-specific key
            SecretKey userKey = securityUtil.deriveUserKey(key.getPlayerUuid(), key.getProjectId());
            // 2. Get player master key
            SecretKey playerMasterKey = playerSecurityManager.getPlayerMasterKey(key.getPlayerUuid());
            // 3. Get server master key
            SecretKey serverMasterKey = securityUtil.getServerMasterKey();

            // 4. Encrypt layer by layer
            String cipher1 = securityUtil.encrypt(key.getApiKey(), userKey);
            // Each layer encrypts the previous layer's ciphertext string, so the outer ciphertext
            // can only be opened by removing the layers from the outside in.
            String cipher2 = securityUtil.encrypt(cipher1, playerMasterKey);
            String finalCipher = securityUtil.encrypt(cipher2, serverMasterKey);

            // 5. Create hash
            String hash = securityUtil.hashSha256(finalCipher);

            // The hash is taken over the outermost ciphertext, which lets loading reject an
            // altered value before it attempts any decryption.
            config.set("key", finalCipher); // Save the triple-layered, encrypted key
            config.set("hash", hash);
            config.set("model", key.getModel());
            config.set("save-chat-history", key.isSaveChatHistory());
            // The status is stored by enum name because loading turns it back into a KeyStatus
            // with valueOf.
            config.set("status", key.getStatus().name());
            config.set("projectId", key.getProjectId());
            config.set("uses", key.getUsageCount());
            config.set("fallback", key.getFallbackCount());
            config.set("error", key.getErrorCount());
            config.set("auto-summary-limit", key.getAutoSummaryLimit());
            config.save(keyFile);
            return true;
        } catch (Exception e) {
            // A failure here is logged and returns false, so a caller can tell the key did not reach disk.
            plugin.getLogger().log(Level.SEVERE, "Could not securely save API key " + key.getProjectId() + " for player " + key.getPlayerUuid(), e);
            return false;
        }
    }

    /**
     * Puts each readable key into keyMap under its keyId, so an entry with the same project id is
     * replaced and other entries are left as they are. A bad file is logged and skipped, and the
     * loop goes on with the remaining files.
     */
    public void loadKeysForPlayer(UUID playerUuid, Map<String, PlayerApiKeyManager.ApiKey> keyMap) {
        File playerDir = new File(keysFolder, playerUuid.toString());

        // Handle migration from old single-file format
        if (!playerDir.exists() || !playerDir.isDirectory()) {
            // Migration writes through saveKey, which creates playerDir, so this second check
            // finds the directory once migration has written to it.
            migrateOldPlayerFile(playerUuid);
            // After migration, check again. If it still doesn't exist, there's nothing to load.
            if (!playerDir.exists() || !playerDir.isDirectory()) {
                return;
            }
        }

        // settings.yml lives in the same directory but is not a key file
        File[] keyFiles = playerDir.listFiles((dir, name) -> name.endsWith(".yml") && !name.equals("settings.yml"));
        // listFiles gives null when the path is not a directory or cannot be read.
        if (keyFiles == null) {
            return; // Directory could not be listed
        }

        for (File keyFile : keyFiles) {
            FileConfiguration config = YamlConfiguration.loadConfiguration(keyFile);
            // replace removes every ".yml" in the name, not only the ending; for example
            // "a.yml.b.yml" gives "a.b".
            String projectId = keyFile.getName().replace(".yml", "");

            String encryptedApiKey = config.getString("key");
            String storedHash = config.getString("hash");
            // Both fields are needed: the hash check and the decryption each use one of them.
            if (encryptedApiKey == null || storedHash == null) {
                plugin.getLogger().warning("[NSR-AI Security] Incomplete key file for player " + playerUuid + " project " + projectId + ". Skipping.");
                continue;
            }

            String apiKeyStr = null;
            try {
                SecurityUtil securityUtil = plugin.getSecurityUtil();
                
                // 1. Verify hash first
                String calculatedHash = securityUtil.hashSha256(encryptedApiKey);
                // The hash is compared before any decryption, so a changed ciphertext is skipped
                // without trying the keys on it.
                if (!calculatedHash.equals(storedHash)) {
                    plugin.getLogger().warning("[NSR-AI Security] Hash mismatch for player " + playerUuid + " project " + projectId + ". Key may be tampered with. Skipping.");
                    continue;
                }

                // 2. Decrypt layer by layer
                PlayerSecurityManager playerSecurityManager = plugin.getPlayerSecurityManager();

                // Remove server layer (Layer 3)
                String cipher2 = securityUtil.decrypt(encryptedApiKey, securityUtil.getServerMasterKey());

                // Remove player layer (Layer 2)
                SecretKey playerMasterKey = playerSecurityManager.getPlayerMasterKey(playerUuid);
                String cipher1 = securityUtil.decrypt(cipher2, playerMasterKey);

                // Remove user layer (Layer 1)
                SecretKey userKey = securityUtil.deriveUserKey(playerUuid, projectId);
                apiKeyStr = securityUtil.decrypt(cipher1, userKey);

            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "[NSR-AI Security] Failed to decrypt API key for player " + playerUuid + " project " + projectId + ". Error: " + e.getMessage());
                continue; // Skip this key
            }

            // Reached when decryption returned null without throwing.
            if (apiKeyStr == null) {
                plugin.getLogger().warning("[NSR-AI Security] API key could not be loaded for player " + playerUuid + " project " + projectId + ". Skipping key.");
                continue;
            }

            PlayerApiKeyManager.ApiKey loadedKey = new PlayerApiKeyManager.ApiKey();
            loadedKey.setPlayerUuid(playerUuid);
            loadedKey.setApiKey(apiKeyStr);
            loadedKey.setProjectId(projectId);
            // keyId equals projectId, which matches both the file name and the id that deleteKey
            // takes.
            loadedKey.setKeyId(projectId); // Use projectId as keyId on load
            loadedKey.setStorageMode(PlayerApiKeyManager.ApiKey.StorageMode.STORED); // Set storage mode on load

            // The masked form is built from the decrypted key, so it is rebuilt on every load
            // rather than read from the file.
            loadedKey.setMaskedKey(plugin.getPlayerApiKeyManager().maskApiKey(apiKeyStr));
            
            loadedKey.setModel(config.getString("model"));
            loadedKey.setSaveChatHistory(config.getBoolean("save-chat-history", false));
            // A missing status defaults to ACTIVE; a name that is not a KeyStatus constant makes
            // valueOf throw IllegalArgumentException, and this call is outside the try block
            // above.
            loadedKey.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.valueOf(config.getString("status", "ACTIVE")));
            loadedKey.setUsageCount(config.getInt("uses", 0));
            loadedKey.setFallbackCount(config.getInt("fallback", 0));
            loadedKey.setErrorCount(config.getInt("error", 0));
            // A missing limit becomes -1, which is also the value a key migrated from the old
            // format gets, as migration does not set it.
            loadedKey.setAutoSummaryLimit(config.getInt("auto-summary-limit", -1));
            // The file holds no creation date, so the load time is used and changes on each load.
            loadedKey.setCreationDate(System.currentTimeMillis());

            // Detect provider and model from apiKeyStr
            plugin.getPlayerApiKeyManager().detectProviderAndModel(loadedKey);

            keyMap.put(loadedKey.getKeyId(), loadedKey);
        }
    }

    /**
     * Removes only the one key file; the player directory and settings.yml stay. A file that does
     * not exist is left alone with no message.
     */
    public void deleteKey(UUID playerUuid, String projectId) {
        File playerDir = new File(keysFolder, playerUuid.toString());
        File keyFile = new File(playerDir, projectId + ".yml");
        if (keyFile.exists()) {
            if (!keyFile.delete()) {
                plugin.getLogger().log(Level.SEVERE, "Could not delete API key file for player " + playerUuid + " and project " + projectId);
            }
        }
    }

    // --- Player Settings Management ---

    public void savePlayerSettings(UUID playerUuid, boolean fallbackEnabled) {
        // The settings file sits next to the key files; loadKeysForPlayer's filter excludes it by
        // name so it is never read as a key.
        File playerDir = new File(keysFolder, playerUuid.toString());
        if (!playerDir.exists()) playerDir.mkdirs();

        File settingsFile = new File(playerDir, "settings.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(settingsFile);
        // The dotted path is written as a nested "settings" section with a "fallback-to-global"
        // entry.
        config.set("settings.fallback-to-global", fallbackEnabled);
        try {
            config.save(settingsFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save player settings for " + playerUuid, e);
        }
    }

    /**
     * Returns false both when settings.yml is missing and when it has no fallback entry.
     */
    public boolean loadPlayerFallbackSetting(UUID playerUuid) {
        File playerDir = new File(keysFolder, playerUuid.toString());
        File settingsFile = new File(playerDir, "settings.yml");
        if (!settingsFile.exists()) {
            return false; // Default to off
        }
        FileConfiguration config = YamlConfiguration.loadConfiguration(settingsFile);
        return config.getBoolean("settings.fallback-to-global", false);
    }

    // --- Migration Logic ---

    private void migrateOldPlayerFile(UUID playerUuid) {
        // Only called from loadKeysForPlayer when the player has no directory; the old format kept
        // all of a player's keys in one file beside the directories.
        File oldPlayerFile = new File(keysFolder, playerUuid.toString() + ".yml");
        if (!oldPlayerFile.exists()) {
            return; // No old file to migrate
        }

        plugin.getLogger().info("[NSR-AI Security] Found old key file for player " + playerUuid + ". Migrating to new format...");

        FileConfiguration oldConfig = YamlConfiguration.loadConfiguration(oldPlayerFile);
        boolean saveFailed = false;
        // The old file keeps every project under keys.<projectId>, with key, hash, model, status
        // and counters as children.
        if (oldConfig.isConfigurationSection("keys")) {
            for (String projectId : oldConfig.getConfigurationSection("keys").getKeys(false)) {
                String encryptedApiKey = oldConfig.getString("keys." + projectId + ".key");
                String storedHash = oldConfig.getString("keys." + projectId + ".hash");
                String apiKeyStr = null;

                try {
                    SecurityUtil securityUtil = plugin.getSecurityUtil();

                    // If it's encrypted, try with old method
                    if (encryptedApiKey != null && storedHash != null) {
                        String calculatedHash = securityUtil.hashSha256(encryptedApiKey);
                        if (calculatedHash.equals(storedHash)) {
                            // The old format had only two layers, server key outside and the key
                            // derived from player and project inside, with no player master key;
                            // on a hash mismatch apiKeyStr stays null.
                            String cipher1 = securityUtil.decrypt(encryptedApiKey, securityUtil.getServerMasterKey());
                            SecretKey userKey = securityUtil.deriveUserKey(playerUuid, projectId);
                            apiKeyStr = securityUtil.decrypt(cipher1, userKey);
                        }
                    }

                    // If it was never encrypted (no hash entry), the value is the plain-text key
                    if (apiKeyStr == null) {
                        String plainTextApiKey = oldConfig.getString("keys." + projectId + ".key");
                        // A value with a hash is ciphertext, so one that failed the hash test is
                        // never used as plain text.
                        if (plainTextApiKey != null && !plainTextApiKey.isEmpty() && storedHash == null) {
                            apiKeyStr = plainTextApiKey;
                        }
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("[NSR-AI Security] Could not decrypt old key for project " + projectId + ". Error: " + e.getMessage());
                    // As in the branch above, only a value with no hash entry is taken as plain
                    // text; ciphertext that fails to decrypt is skipped.
                    if (storedHash == null) apiKeyStr = oldConfig.getString("keys." + projectId + ".key"); // Fallback to plain text
                }

                // The key is written through saveKey, so it is stored with all three layers and a
                // new hash in the new per-project file.
                if (apiKeyStr != null && !apiKeyStr.isEmpty()) {
                    // Create a temporary ApiKey object with all data
                    PlayerApiKeyManager.ApiKey keyToMigrate = new PlayerApiKeyManager.ApiKey();
                    keyToMigrate.setPlayerUuid(playerUuid);
                    keyToMigrate.setApiKey(apiKeyStr);
                    keyToMigrate.setProjectId(projectId);
                    keyToMigrate.setKeyId(projectId); // Use projectId as keyId for migration
                    keyToMigrate.setModel(oldConfig.getString("keys." + projectId + ".model"));
                    keyToMigrate.setSaveChatHistory(oldConfig.getBoolean("keys." + projectId + ".save-chat-history", false));
                    keyToMigrate.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.valueOf(oldConfig.getString("keys." + projectId + ".status", "ACTIVE")));
                    keyToMigrate.setUsageCount(oldConfig.getInt("keys." + projectId + ".uses", 0));
                    keyToMigrate.setFallbackCount(oldConfig.getInt("keys." + projectId + ".fallback", 0));
                    keyToMigrate.setErrorCount(oldConfig.getInt("keys." + projectId + ".error", 0));
                    
                    // One failed save marks the whole migration as failed, even if other keys were
                    // written.
                    if (saveKey(keyToMigrate)) {
                        plugin.getLogger().info("[NSR-AI Security] Successfully migrated key for project: " + projectId);
                    } else {
                        saveFailed = true;
                    }
                    
                } else {
                    plugin.getLogger().warning("[NSR-AI Security] Could not load old key for project " + projectId + ". Skipping migration for this key.");
                }
            }
        }

        // Rename old file to mark as migrated
        File migratedFile = new File(keysFolder, playerUuid.toString() + ".yml.migrated");
        // The rename happens even when some keys were skipped, so those keys are not retried; the
        // renamed file remains on disk. A key that could not be saved keeps the old file unmarked.
        if (saveFailed) {
            // saveKey creates the player directory before it encrypts, so once that directory
            // exists, later loads do not reach this migration again, even though the old file
            // keeps its name.
            plugin.getLogger().severe("[NSR-AI Security] Could not save every migrated key for player " + playerUuid + ". The old key file was kept.");
        } else if (!oldPlayerFile.renameTo(migratedFile)) {
            // renameTo returns false rather than throwing, for example when the .migrated name
            // already exists on some platforms.
            plugin.getLogger().severe("[NSR-AI Security] Could not rename migrated key file for player " + playerUuid);
        } else {
            plugin.getLogger().info("[NSR-AI Security] Finished migrating old key file for player " + playerUuid);
        }
    }
}
