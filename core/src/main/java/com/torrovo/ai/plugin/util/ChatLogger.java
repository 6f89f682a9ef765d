/*
 * Records player chat and chat events to per-player log files without making the caller wait:
 * logChatEvent and log only build a line and queue it, and an asynchronous timer task drains the
 * queue in batches and appends the lines to disk. Each player has a directory under
 * playerchathistory (name plus UUID) or, for admin entries, under adminchathistory (UUID only).
 * That directory holds one file per day, with a numeric suffix that grows when the player was idle
 * longer than the session timeout. lastActivityTime is updated by the logging calls, while the
 * date and suffix maps are moved forward by the writer as it picks each entry's file. API keys are
 * masked at write time, and flush lets shutdown write whatever is left.
 */
package com.torrovo.ai.plugin.util;

import com.torrovo.ai.plugin.ApiKeyManager;
import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.managers.PlayerApiKeyManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class ChatLogger {

    private final NSRAIPlugin plugin;
    /**
     * Shared between the threads that log and the writer task, so neither side blocks the other.
     */
    private final ConcurrentLinkedQueue<LogEntry> logQueue = new ConcurrentLinkedQueue<>();
    private final File playerChatHistoryDir;
    private final File adminChatHistoryDir;
    /**
     * Time of each player's last logged entry; every new entry stores the previous value, so the
     * writer can measure the idle gap no matter when the batch runs.
     */
    private final Map<UUID, Long> lastActivityTime = new ConcurrentHashMap<>();
    /**
     * This map and currentLogDate are changed only inside getLogFile, so files are assigned in
     * queue order.
     */
    private final Map<UUID, Integer> currentLogSuffix = new ConcurrentHashMap<>();
    private final Map<UUID, String> currentLogDate = new ConcurrentHashMap<>();
    private Runnable writerTask;
    /**
     * A gap of more than 300000 ms (5 minutes) between a player's consecutive entries on the same
     * day starts a new numbered file.
     */
    private final long SESSION_TIMEOUT_MILLIS = 5 * 60 * 1000;

    /**
     * SimpleDateFormat is not thread-safe, so each thread that formats gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> TIMESTAMP_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT =
            ThreadLocal.withInitial(() -> new SimpleDateFormat("dd-MM-yyyy"));

    public ChatLogger(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.playerChatHistoryDir = new File(plugin.getDataFolder(), "playerchathistory");
        this.adminChatHistoryDir = new File(plugin.getDataFolder(), "adminchathistory");

        if (!playerChatHistoryDir.exists()) playerChatHistoryDir.mkdirs();
        if (!adminChatHistoryDir.exists()) adminChatHistoryDir.mkdirs();
        startWriterTask();
    }

    /**
     * Event lines are never admin entries and skip the history-setting and store- checks that log
     * applies. Example: eventType "Saved", chat "notes" and checkpoint 3 give "[Saved Chat] Player
     * <name> saved chat 'notes' (checkpoint #3).".
     */
    public void logChatEvent(Player player, String eventType, String chatName, @Nullable Integer checkpointNumber) {
        String logMessage;
        if (checkpointNumber != null) {
            logMessage = String.format("[%s Chat] Player %s %s chat '%s' (checkpoint #%d).",
                    eventType, player.getName(), eventType.toLowerCase(), chatName, checkpointNumber);
        } else {
            logMessage = String.format("[%s Chat] Player %s %s chat '%s'.",
                    eventType, player.getName(), eventType.toLowerCase(), chatName);
        }
        long now = System.currentTimeMillis();
        // Read before the put below so the entry carries the previous activity; 0 means there was
        // no earlier entry since the state was last cleared, and the writer never treats 0 as a
        // timeout.
        long lastAct = lastActivityTime.getOrDefault(player.getUniqueId(), 0L);
        logQueue.offer(new LogEntry(
                player.getUniqueId(),
                player.getName(),
                logMessage,
                false,
                now,
                lastAct
        ));
        lastActivityTime.put(player.getUniqueId(), now);
    }

    public void log(Player player, String message, boolean isAdmin, boolean isAI) {
        PlayerApiKeyManager.ApiKey activeKey = plugin.getPlayerApiKeyManager().getActiveKey(player.getUniqueId());
        // A player whose active key has history saving turned off gets nothing logged; with no
        // active key the message is logged.
        if (activeKey != null && !activeKey.isSaveChatHistory()) return;
        // The check ignores case, so "Store-" and "STORE-" are skipped too.
        if (message.toLowerCase().startsWith("store-")) return;

        // AI lines use the AI prefix and color. Player lines put the name, in yellow and then back
        // to gray, in place of %player_name%. The whole line is passed through plugin.colorize
        // before it is queued.
        String prefix = isAI
                ? plugin.getAiPrefix() + plugin.getAiChatColor()
                : plugin.getUserPrefix().replace("%player_name%", "&e" + player.getName() + "&7") + plugin.getUserChatColor();

        long now = System.currentTimeMillis();
        long lastAct = lastActivityTime.getOrDefault(player.getUniqueId(), 0L);
        logQueue.offer(new LogEntry(
                player.getUniqueId(),
                player.getName(),
                plugin.colorize(prefix + message),
                isAdmin,
                now,
                lastAct
        ));
        lastActivityTime.put(player.getUniqueId(), now);
    }

    private void startWriterTask() {
        writerTask = () -> {
            // Runs every 100 ticks (about 5 seconds at 20 TPS), after an initial 100-tick delay,
            // on a scheduler thread, and once more from flush when the plugin stops.
            if (logQueue.isEmpty()) return;

            // Entries are grouped by target file so each file is opened once per run, and each
            // list keeps queue order within its file.
            Map<File, List<LogEntry>> batchMap = new HashMap<>();

            // Polls until the queue is empty, so entries added during the drain are taken in this
            // same run; the null check covers a poll that finds nothing.
            while (!logQueue.isEmpty()) {
                LogEntry entry = logQueue.poll();
                if (entry == null) continue;
                // The file is resolved here rather than at queue time because getLogFile moves the
                // per-player date and suffix forward, and that must happen in the order the
                // entries were queued.
                File logFile = getLogFile(entry.playerUUID, entry.playerName, entry.isAdmin, entry.timestamp, entry.lastActivity);
                batchMap.computeIfAbsent(logFile, k -> new ArrayList<>()).add(entry);
            }

            for (Map.Entry<File, List<LogEntry>> mapEntry : batchMap.entrySet()) {
                File logFile = mapEntry.getKey();
                File parentDir = logFile.getParentFile();
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                // Append mode keeps the earlier lines in the file. An IOException loses only this
                // file's batch, which has already left the queue, and the loop goes on to the next
                // file.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
                    for (LogEntry entry : mapEntry.getValue()) {
                        // Masking uses the keys known at write time, so a key added after the
                        // message was queued is still hidden.
                        String maskedMessage = maskApiKeys(entry.message, entry.playerUUID);
                        String timestamp = TIMESTAMP_FORMAT.get().format(new Date(entry.timestamp));
                        writer.write("[" + timestamp + "] " + maskedMessage);
                        writer.newLine();
                    }
                } catch (IOException e) {
                    plugin.getLogger().log(Level.SEVERE, "Could not write batched chat logs to file: " + logFile.getName(), e);
                }
            }
        };
        plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, writerTask, 100L, 100L);
    }

    /** Writes what is still queued; the plugin calls it when it stops, since the timer stops with it. */
    public void flush() {
        writerTask.run();
    }

    /**
     * Example: two entries at 10:00 and 10:06 on the same day. The second sees a gap of 360000 ms,
     * which is over the 300000 ms timeout, so the suffix goes from 1 to 2 and the entry lands in
     * chat-<date>-2.log. The first entry of the next day resets the suffix to 1.
     */
    private File getLogFile(UUID playerUUID, String playerName, boolean isAdmin,
                            long messageTimestamp, long lastActivity) {
        File baseDir = isAdmin
                ? new File(adminChatHistoryDir, playerUUID.toString())
                : new File(playerChatHistoryDir, playerName + "-" + playerUUID);

        if (!baseDir.exists()) {
            baseDir.mkdirs();
        }

        String dateString = DATE_FORMAT.get().format(new Date(messageTimestamp));

        // With no date remembered for the player, the formatted date cannot match, so the first
        // entry after startup or after a quit counts as a new day and gets suffix 1.
        String lastLogDate = currentLogDate.getOrDefault(playerUUID, "");
        int suffix = currentLogSuffix.getOrDefault(playerUUID, 0);

        boolean newDay = !dateString.equals(lastLogDate);
        boolean sessionTimedOut = lastActivity > 0 && (messageTimestamp - lastActivity) > SESSION_TIMEOUT_MILLIS;

        // A new day wins over a timeout: it resets the suffix to 1 even when the gap is also too
        // long.
        if (newDay) {
            suffix = 1;
            currentLogDate.put(playerUUID, dateString);
        } else if (sessionTimedOut) {
            suffix++;
        }

        currentLogSuffix.put(playerUUID, suffix);

        String fileName = "chat-" + dateString;
        if (suffix > 0) {
            fileName += "-" + suffix;
        }
        fileName += ".log";

        return new File(baseDir, fileName);
    }

    /**
     * Clears the player's session state; their next entry counts as a new day with suffix 1 and no
     * previous activity.
     */
    public void recordPlayerQuit(UUID playerUUID) {
        lastActivityTime.remove(playerUUID);
        currentLogSuffix.remove(playerUUID);
        currentLogDate.remove(playerUUID);
    }

    public File getPlayerChatHistoryDir() {
        return playerChatHistoryDir;
    }

    public File getAdminChatHistoryDir() {
        return adminChatHistoryDir;
    }

    /**
     * Global keys are replaced first, then the player's own keys, each by its own marker; keys
     * that are null or shorter than 10 characters are skipped.
     */
    private String maskApiKeys(String message, UUID playerUUID) {
        String maskedMessage = message;

        for (ApiKeyManager.ApiKey key : plugin.getApiKeyManager().getApiKeys()) {
            if (key != null && key.getKey() != null && key.getKey().length() >= 10) {
                maskedMessage = maskedMessage.replace(key.getKey(), "[GLOBAL_API_KEY_MASKED]");
            }
        }

        if (playerUUID != null) {
            Collection<PlayerApiKeyManager.ApiKey> playerKeys = plugin.getPlayerApiKeyManager().getAllKeys(playerUUID);
            for (PlayerApiKeyManager.ApiKey pKey : playerKeys) {
                if (pKey != null && pKey.getApiKey() != null && pKey.getApiKey().length() >= 10) {
                    maskedMessage = maskedMessage.replace(pKey.getApiKey(), "[PLAYER_API_KEY_MASKED]");
                }
            }
        }

        return maskedMessage;
    }

    /**
     * One queued line with everything the writer needs, so the writer never touches the Player
     * object.
     */
    private static class LogEntry {
        final UUID playerUUID;
        final String playerName;
        final String message;
        final boolean isAdmin;
        final long timestamp;
        final long lastActivity;

        LogEntry(UUID playerUUID, String playerName, String message, boolean isAdmin,
                 long timestamp, long lastActivity) {
            this.playerUUID = playerUUID;
            this.playerName = playerName;
            this.message = message;
            this.isAdmin = isAdmin;
            this.timestamp = timestamp;
            this.lastActivity = lastActivity;
        }
    }
}
