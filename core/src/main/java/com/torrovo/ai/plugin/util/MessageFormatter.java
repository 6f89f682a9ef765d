/*
 * Builds multi-line chat messages about a player's stored API keys, colored with Bukkit ChatColor
 * values and joined with newline characters. Every public method opens with border() and title()
 * and ends with border(), with no newline after that last border. The methods only read getters of
 * PlayerApiKeyManager.ApiKey and change no state. The one shared field is the per-thread date
 * formatter used for creation dates.
 */
package com.torrovo.ai.plugin.util;

import com.torrovo.ai.plugin.managers.PlayerApiKeyManager;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.bukkit.ChatColor;

public class MessageFormatter {

    /**
     * Separator line used at the top and bottom of every message, and also under the header in the
     * list and cleared-keys messages.
     */
    private static String border() {
        return ChatColor.DARK_GRAY + "---------------------------------------";
    }

    /**
     * GOLD followed by BOLD: the empty string makes the first + a String concatenation, since two
     * ChatColor values cannot be added to each other.
     */
    private static String title() {
        return ChatColor.GOLD + "" + ChatColor.BOLD + "----------- NSR-AI -----------";
    }

    // Thread-safe date formatter
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));

    // ==========================================================
    // Key Added
    // ==========================================================
    public static String formatKeyAdded(PlayerApiKeyManager.ApiKey key) {
        // DATE_FORMAT gives each thread its own SimpleDateFormat because one instance is not safe
        // to share across threads. getCreationDate() is treated as epoch milliseconds and
        // formatted in the JVM default time zone, so 0 prints as 1970-01-01 on a UTC server.
        StringBuilder sb = new StringBuilder();
        // The mode line is fixed text that reads Session-Based whatever key.getStorageMode()
        // returns. The provider, model and key ID are appended as returned, so a null value prints
        // as the text null.
        sb.append(border()).append("\n")
                .append(title()).append("\n")
                .append(ChatColor.WHITE).append("\ud83d\udd11 ")
                .append(ChatColor.YELLOW).append("API Key Added Successfully!\n")
                .append(ChatColor.GRAY).append("\ud83d\udce6 Mode: ").append(ChatColor.AQUA).append("Session-Based \u26a1\n")
                .append(ChatColor.GRAY).append("\u2699\ufe0f Provider: ").append(ChatColor.WHITE).append(key.getProvider()).append("\n")
                .append(ChatColor.GRAY).append("\ud83e\udde9 Model: ").append(ChatColor.WHITE).append(key.getModel()).append("\n")
                .append(ChatColor.GRAY).append("\ud83e\udde0 Key ID: ").append(ChatColor.GREEN).append(key.getKeyId()).append("\n")
                .append(ChatColor.GRAY).append("\ud83d\udcc5 Created: ").append(ChatColor.WHITE)
                .append(DATE_FORMAT.get().format(new Date(key.getCreationDate()))).append("\n")
                .append(ChatColor.GRAY).append("\ud83d\udce1 Status: ").append(ChatColor.GREEN).append("\ud83d\udfe2 Active\n")
                .append(border());
        return sb.toString();
    }

    // ==========================================================
    // Key Stored
    // ==========================================================
    public static String formatKeyStored(PlayerApiKeyManager.ApiKey key) {
        StringBuilder sb = new StringBuilder();
        // Unlike formatKeyAdded, this message has no creation date line. The project falls back to
        // N/A when it is null or empty. The encryption line is a fixed label and is not read from
        // the key.
        sb.append(border()).append("\n")
                .append(title()).append("\n")
                .append(ChatColor.WHITE).append("\ud83d\udd11 ")
                .append(ChatColor.GREEN).append("API Key Stored Securely!\n")
                .append(ChatColor.GRAY).append("\ud83d\udce6 Mode: ").append(ChatColor.AQUA).append("Stored-Based \ud83d\uddf1\n")
                .append(ChatColor.GRAY).append("\ud83e\udde0 Project: ")
                .append(ChatColor.WHITE)
                .append(key.getProjectId() != null && !key.getProjectId().isEmpty() ? key.getProjectId() : "N/A")
                .append("\n")
                .append(ChatColor.GRAY).append("\u2699\ufe0f Provider: ").append(ChatColor.WHITE).append(key.getProvider()).append("\n")
                .append(ChatColor.GRAY).append("\ud83e\udde9 Model: ").append(ChatColor.WHITE).append(key.getModel()).append("\n")
                .append(ChatColor.GRAY).append("\ud83d\udd12 Encryption: ").append(ChatColor.WHITE).append("AES-256-GCM\n")
                .append(ChatColor.GRAY).append("\ud83d\udce1 Status: ").append(ChatColor.GREEN).append("\ud83d\udfe2 Active\n")
                .append(border());
        return sb.toString();
    }

    // ==========================================================
    // Key Info
    // ==========================================================
    public static String formatKeyInfo(PlayerApiKeyManager.ApiKey key) {
        // A switch on a null status throws NullPointerException before the default branch is
        // reached. Any other enum constant falls to gray.
        String statusColor = switch (key.getStatus()) {
            case ACTIVE -> ChatColor.GREEN.toString();
            case INACTIVE -> ChatColor.RED.toString();
            case USING -> ChatColor.GOLD.toString();
            case OVERLOADED -> ChatColor.YELLOW.toString();
            case LIMIT_REACHED -> ChatColor.DARK_RED.toString();
            default -> ChatColor.GRAY.toString();
        };

        String statusText = switch (key.getStatus()) {
            case ACTIVE -> "\ud83d\udfe2 Active";
            case INACTIVE -> "\ud83d\udd34 Inactive";
            case USING -> "\ud83d\udfe0 Using";
            case OVERLOADED -> "\ud83d\udfe1 Overloaded";
            case LIMIT_REACHED -> "\ud83d\udeab Limit Reached";
            default -> "\u26aa Unknown";
        };

        StringBuilder sb = new StringBuilder();
        sb.append(border()).append("\n");
        sb.append(title()).append("\n");
        sb.append(ChatColor.WHITE).append("\ud83d\udd11 ").append(ChatColor.YELLOW).append("Key ID: ").append(ChatColor.GREEN).append(key.getKeyId()).append("\n");
        // Only the masked form of the key is shown here, never the raw key.
        sb.append(ChatColor.GRAY).append("\ud83d\udd12 Key: ").append(ChatColor.WHITE).append(key.getMaskedKey()).append("\n");
        sb.append(ChatColor.GRAY).append("\u2699\ufe0f Provider: ").append(ChatColor.WHITE).append(key.getProvider()).append("\n");
        sb.append(ChatColor.GRAY).append("\ud83e\udde9 Model: ").append(ChatColor.WHITE).append(key.getModel()).append("\n");
        sb.append(ChatColor.GRAY).append("\ud83d\udcc5 Created: ").append(ChatColor.WHITE)
                .append(DATE_FORMAT.get().format(new Date(key.getCreationDate()))).append("\n");
        // The three counters share one line, for example Uses: 12 | Errors: 1 | Fallbacks: 0.
        sb.append(ChatColor.GRAY).append("\ud83d\udcca Uses: ").append(ChatColor.WHITE).append(key.getUsageCount())
                .append(ChatColor.GRAY).append(" | Errors: ").append(ChatColor.WHITE).append(key.getErrorCount())
                .append(ChatColor.GRAY).append(" | Fallbacks: ").append(ChatColor.WHITE).append(key.getFallbackCount()).append("\n");
        sb.append(ChatColor.GRAY).append("\ud83d\udce1 Status: ").append(statusColor).append(statusText).append("\n");
        // Any storage mode other than SESSION is labeled Stored-Based.
        sb.append(ChatColor.GRAY).append("\ud83d\udce6 Mode: ").append(ChatColor.AQUA)
                .append(key.getStorageMode() == PlayerApiKeyManager.ApiKey.StorageMode.SESSION ? "Session-Based \u26a1" : "Stored-Based \ud83d\uddf1").append("\n");
        // The project line appears only for STORED keys. Session keys and any other mode print no
        // project line at all.
        if (key.getStorageMode() == PlayerApiKeyManager.ApiKey.StorageMode.STORED) {
            String projectId = key.getProjectId();
            sb.append(ChatColor.GRAY).append("\ud83e\udde0 Project: ").append(ChatColor.WHITE)
                    .append(projectId != null && !projectId.isEmpty() ? projectId : "N/A").append("\n");
        }
        // A value of -1 means no override and prints Default; any other value prints as is, so
        // 4096 shows as 4096. The summary limit gets a percent sign, so 80 prints as 80%.
        sb.append(ChatColor.GRAY).append("Context Limit: ").append(ChatColor.WHITE)
                .append(key.getMaxContext() == -1 ? "Default" : key.getMaxContext()).append("\n");
        sb.append(ChatColor.GRAY).append("Auto Summary: ").append(ChatColor.WHITE)
                .append(key.isAutoSummary() ? "On" : "Off").append("\n");
        sb.append(ChatColor.GRAY).append("Auto Summary Limit: ").append(ChatColor.WHITE)
                .append(key.getAutoSummaryLimit() == -1 ? "Default" : key.getAutoSummaryLimit() + "%").append("\n");
        sb.append(border());
        return sb.toString();
    }

    // ==========================================================
    // Model Updated
    // ==========================================================
    public static String formatModelUpdated(PlayerApiKeyManager.ApiKey key, String oldModel) {
        StringBuilder sb = new StringBuilder();
        // The new model is read from the key, so the caller must set it on the key before this
        // call and pass the previous value as oldModel. A null oldModel prints as null.
        sb.append(border()).append("\n")
                .append(title()).append("\n")
                .append(ChatColor.WHITE).append("\ud83d\udd11 ")
                .append(ChatColor.YELLOW).append("Key ID: ").append(ChatColor.GREEN).append(key.getKeyId()).append("\n")
                .append(ChatColor.WHITE).append("\ud83d\udd04 ").append(ChatColor.WHITE).append("Model Updated\n")
                .append(ChatColor.RED).append("\u274c Old: ").append(oldModel).append("\n")
                .append(ChatColor.GREEN).append("\u2705 New: ").append(key.getModel()).append("\n")
                .append(ChatColor.GRAY).append("\ud83d\udce6 Mode: ").append(ChatColor.AQUA)
                .append(key.getStorageMode() == PlayerApiKeyManager.ApiKey.StorageMode.SESSION ? "Session-Based \u26a1" : "Stored-Based \ud83d\uddf1").append("\n")
                .append(border());
        return sb.toString();
    }

    // ==========================================================
    // All Keys List
    // ==========================================================
public static String formatKeyList(Collection<PlayerApiKeyManager.ApiKey> keys) {
    // The header is followed by a second border so the rows sit between two separators.
    StringBuilder sb = new StringBuilder();
    sb.append(border()).append("\n");
    sb.append(title()).append("\n");
    sb.append(ChatColor.WHITE).append("\ud83d\udd11 ").append(ChatColor.YELLOW).append("Key List\n");
    sb.append(border()).append("\n");
    // keys must not be null, because isEmpty() is called on it directly. An empty collection
    // prints a single notice line instead of rows.
    if (keys.isEmpty()) {
        sb.append(ChatColor.GRAY).append("No API keys found.\n");
    } else {
        for (PlayerApiKeyManager.ApiKey key : keys) {
            // These status markers are written as literal escape text rather than ChatColor
            // constants, so changing the colors in formatKeyInfo does not change them here. A null
            // status throws NullPointerException.
            String statusColor = switch (key.getStatus()) {
                case ACTIVE -> "\u00a7a\ud83d\udfe2";
                case INACTIVE -> "\u00a7c\ud83d\udd34";
                case USING -> "\u00a76\ud83d\udfe0";
                case OVERLOADED -> "\u00a7e\ud83d\udfe1";
                case LIMIT_REACHED -> "\u00a74\ud83d\udeab";
                default -> "\u00a77\u26aa";
            };
            // Each row has five fields separated by pipes: masked key, ID, provider, status marker
            // and mode. Rows follow the collection's iteration order.
            String mode = key.getStorageMode() == PlayerApiKeyManager.ApiKey.StorageMode.SESSION ? "\u26a1 Session" : "\ud83d\uddf1 Stored";
            sb.append(ChatColor.GRAY).append(key.getMaskedKey()).append(" | ")
                    .append(ChatColor.GREEN).append(key.getKeyId()).append(" | ")
                    .append(ChatColor.WHITE).append(key.getProvider()).append(" | ")
                    .append(statusColor).append(" | ")
                    .append(mode).append("\n");
        }
    }
    sb.append(border());
    return sb.toString();
}

/**
 * count is printed as given in both the header and the total line, and is never compared with the
 * size of deletedKeys.
 */
public static String formatKeysCleared(int count, Collection<PlayerApiKeyManager.ApiKey> deletedKeys) {
    StringBuilder sb = new StringBuilder();
    sb.append(border()).append("\n");
    sb.append(title()).append("\n");
    sb.append(ChatColor.WHITE).append("\ud83d\uddd1\ufe0f ").append(ChatColor.YELLOW).append(count).append(" API Keys Deleted Successfully!\n");
    sb.append(ChatColor.GRAY).append("\ud83d\udce6 Total Deleted: ").append(ChatColor.GREEN).append(count).append("\n");
    sb.append(border()).append("\n");
    // One row per deleted key. An empty collection leaves the two borders next to each other.
    for (PlayerApiKeyManager.ApiKey key : deletedKeys) {
        String mode = key.getStorageMode() == PlayerApiKeyManager.ApiKey.StorageMode.SESSION ? "\u26a1 Session" : "\ud83d\uddf1 Stored";
        sb.append(ChatColor.GRAY).append("\ud83d\udd39 ").append(ChatColor.WHITE).append("Key ID: ").append(key.getKeyId()).append(" | ")
                .append("Provider: ").append(key.getProvider()).append(" | ")
                .append(key.getMaskedKey()).append(" | ")
                .append(mode).append("\n");
    }
    sb.append(border());
    return sb.toString();
}
}
