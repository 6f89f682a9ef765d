package com.torrovo.ai.plugin.api;

import java.io.File;
import java.util.List;

import org.bukkit.entity.Player;

/**
 * Per-player chat log, also keyed by admin mode, that records each message as player or AI text
 * and reads it back.
 */
public interface IChatHistoryManager {
    void log(Player player, String message, boolean isAIResponse, boolean isAdmin);
    File getLogFile(Player player, boolean isAdmin);
    List<String> getChatHistory(Player player, boolean isAdmin);
}
