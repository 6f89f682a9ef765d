/*
 * Tracks each player's privacy opt-in in privacy.yml and, for opted-in players, swaps their name
 * for a random six-character code in outgoing text and back again in returned text. The opt-in
 * flag is read and written under fileLock on an in-memory YAML config, which saveConfig writes out
 * in full. Codes live only in two in-memory maps, so a player gets a new code after a restart.
 * Players who have not opted in pass through unchanged and are the only ones canAddonAccess
 * allows.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class PrivacyManager {
    private final NSRAIPlugin plugin;
    private File privacyFile;
    private FileConfiguration privacyConfig;
    private final Object fileLock = new Object();

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    public PrivacyManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.privacyFile = new File(plugin.getDataFolder(), "privacy.yml");
        if (!privacyFile.exists()) {
            try {
                // An empty file loads as an empty config, so every player starts not opted in.
                privacyFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.privacyConfig = YamlConfiguration.loadConfiguration(privacyFile);
    }

    /**
     * Forward and reverse views of the same code assignments. The reverse map is used only to
     * avoid handing one code to two players.
     */
    private final Map<UUID, String> playerCodes = new ConcurrentHashMap<>();
    private final Map<String, UUID> codeToPlayer = new ConcurrentHashMap<>();

    public boolean isOptedIn(Player player) {
        synchronized (fileLock) {
            return privacyConfig.getBoolean(player.getUniqueId() + ".opted-in", false);
        }
    }

    public boolean isOptedOut(Player player) {
        return !isOptedIn(player);
    }

    public void setOptedIn(Player player, boolean optedIn) {
        synchronized (fileLock) {
            // Only the in-memory config changes here; the following saveConfig call persists it
            // outside the lock and then takes the lock itself.
            privacyConfig.set(player.getUniqueId() + ".opted-in", optedIn);
        }
        saveConfig();
    }

    public String anonymize(String text, Player player) {
        if (!isOptedIn(player)) return text;

        String code = getPlayerCode(player);
        String name = player.getName();
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "0.0.0.0";

        // Case-insensitive, whole-word match so the name isn't replaced inside longer words
        String result = text.replaceAll("(?i)\\b" + Pattern.quote(name) + "\\b", code);
        // The address is replaced as a literal substring, not as a pattern.
        result = result.replace(ip, "[HIDDEN_IP]");
        
        return result;
    }

    public String deanonymize(String text, Player player) {
        if (!isOptedIn(player)) return text;

        String code = getPlayerCode(player);
        String name = player.getName();

        // Matches the code case-insensitively anywhere in the text, with no word-boundary check,
        // and puts back the player's current name.
        return text.replaceAll("(?i)" + Pattern.quote(code), name);
    }

    private String getPlayerCode(Player player) {
        UUID uuid = player.getUniqueId();
        String cachedCode = playerCodes.get(uuid);
        if (cachedCode != null) return cachedCode;

        // Use computeIfAbsent for thread safety and to prevent race conditions
        return playerCodes.computeIfAbsent(uuid, k -> {
            String code = generateRandomCode();
            codeToPlayer.put(code, k);
            return code;
        });
    }

    private String generateRandomCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String code;
        int attempts = 0;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt(SECURE_RANDOM.nextInt(chars.length())));
            }
            code = sb.toString();
            attempts++;
        } while (codeToPlayer.containsKey(code) && attempts < 100);
        return code;
    }

    public boolean canAddonAccess(Player player) {
        return !isOptedIn(player);
    }

    public void saveConfig() {
        synchronized (fileLock) {
            try {
                // Writes every player's flag at once from the shared config object.
                privacyConfig.save(privacyFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
