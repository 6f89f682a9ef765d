/*
 * Keeps secret config values encrypted with the server master key from the plugin's SecurityUtil,
 * and marks each encrypted string with the enc@ prefix so plain and encrypted values can be told
 * apart. The encrypt methods rewrite plain values in the in-memory FileConfiguration and report
 * whether anything changed; nothing here saves the file. The decrypt getters strip the prefix and
 * decrypt, and pass unprefixed values through unchanged, so a path can be read whether or not it
 * has been encrypted yet.
 */
package com.torrovo.ai.plugin.util;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigEncryptor {

    private final NSRAIPlugin plugin;
    private static final String ENCRYPTION_PREFIX = "enc@";

    public ConfigEncryptor(NSRAIPlugin plugin) {
        this.plugin = plugin;
        // Without SecurityUtil the plugin is disabled, but this object is still built. Later
        // encrypt or decrypt calls then throw IllegalStateException, which the public methods
        // catch and log.
        if (plugin.getSecurityUtil() == null) {
            plugin.getLogger().severe("[NSR-AI Security] FATAL: SecurityUtil is not initialized. Disabling plugin.");
            plugin.getServer().getPluginManager().disablePlugin(plugin);
        }
    }

    /**
     * Both helpers check SecurityUtil and the master key on every call, not once at construction.
     */
    private String encrypt(String plainText) throws Exception {
        if (plugin.getSecurityUtil() != null && plugin.getSecurityUtil().getServerMasterKey() != null) {
            return plugin.getSecurityUtil().encrypt(plainText, plugin.getSecurityUtil().getServerMasterKey());
        }
        throw new IllegalStateException("SecurityUtil or Master Key is not initialized.");
    }

    private String decrypt(String encryptedText) throws Exception {
        if (plugin.getSecurityUtil() != null && plugin.getSecurityUtil().getServerMasterKey() != null) {
            return plugin.getSecurityUtil().decrypt(encryptedText, plugin.getSecurityUtil().getServerMasterKey());
        }
        throw new IllegalStateException("SecurityUtil or Master Key is not initialized.");
    }

    public String getDecryptedString(FileConfiguration config, String path) {
        String value = config.getString(path);
        if (value != null && value.startsWith(ENCRYPTION_PREFIX)) {
            try {
                // The substring drops the four-character enc@ prefix before decrypting.
                return decrypt(value.substring(ENCRYPTION_PREFIX.length()));
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to decrypt config value at path: " + path + ". Please check your config or master key.", e);
                // On failure this returns null rather than the encrypted text, so the caller sees
                // the value as missing.
                return null;
            }
        }
        return value;
    }

    public boolean encryptIfNecessary(FileConfiguration config, String path) {
        String currentValue = config.getString(path);
        // Null, empty and already-prefixed values are skipped and return false, so running this on
        // every load encrypts each value only once.
        if (currentValue != null && !currentValue.isEmpty() && !currentValue.startsWith(ENCRYPTION_PREFIX)) {
            try {
                String encryptedValue = ENCRYPTION_PREFIX + encrypt(currentValue);
                config.set(path, encryptedValue);
                return true;
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to encrypt config value at path: " + path, e);
                return false;
            }
        }
        return false;
    }

    public boolean encryptStringListIfNecessary(FileConfiguration config, String path) {
        List<String> currentList = config.getStringList(path);
        // A path with no list yields an empty list, so nothing is written.
        if (currentList == null || currentList.isEmpty()) {
            return false;
        }

        boolean changesMade = false;
        List<String> newList = new ArrayList<>();

        // Entries that are empty or already encrypted are copied as they are, so a mixed list ends
        // up with every non-empty entry prefixed, in its original order.
        for (String value : currentList) {
            if (value != null && !value.isEmpty() && !value.startsWith(ENCRYPTION_PREFIX)) {
                try {
                    String encryptedValue = ENCRYPTION_PREFIX + encrypt(value);
                    newList.add(encryptedValue);
                    changesMade = true;
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to encrypt value in list at path: " + path + ". Aborting list encryption to prevent partial plaintext leaks.", e);
                    // Returning before config.set leaves the stored list as it was, so it is never
                    // left half encrypted.
                    return false;
                }
            } else {
                newList.add(value);
            }
        }

        if (changesMade) {
            config.set(path, newList);
        }
        return changesMade;
    }

    public List<String> getDecryptedStringList(FileConfiguration config, String path) {
        List<String> encryptedList = config.getStringList(path);
        if (encryptedList == null || encryptedList.isEmpty()) {
            return new ArrayList<>();
        }

        ArrayList<String> decryptedList = new ArrayList<>();
        for (String value : encryptedList) {
            if (value != null && value.startsWith(ENCRYPTION_PREFIX)) {
                try {
                    decryptedList.add(decrypt(value.substring(ENCRYPTION_PREFIX.length())));
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to decrypt value in list at path: " + path, e);
                    // Unlike getDecryptedString, a failing entry is kept in its encrypted form
                    // rather than dropped, so the list keeps its length.
                    decryptedList.add(value);
                }
            } else {
                decryptedList.add(value);
            }
        }
        return decryptedList;
    }
}
