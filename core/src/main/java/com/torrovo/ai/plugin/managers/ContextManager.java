package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * The context meter: after each AI reply it shows how much of the player's context limit is still
 * free, and refreshes the session through a summary once that share falls to the auto-summary
 * limit (the player's key's own, else features.yml auto-memory-refresh).
 */
public class ContextManager {
    private final NSRAIPlugin plugin;

    public ContextManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    public void checkAndDisplayContext(Player player) {
        PlayerSettingsManager playerSettingsManager = plugin.getPlayerSettingsManager();
        int usedTokens = plugin.getConversationManager().calculateTokens(player.getUniqueId());
        int maxTokens = playerSettingsManager.getPlayerMaxContext(player);
        // Example: 3000 used of 8000 gives 100 - 300000/8000 = 100 - 37 = 63% free. The long
        // product avoids int overflow, usage above the limit clamps to 0, and a maxTokens of 0
        // throws ArithmeticException.
        int freePercent = (int) Math.max(0, 100 - usedTokens * 100L / maxTokens);
        player.sendMessage(ChatColor.GRAY + "[Context: " + freePercent + "%]");

        // MemoryManager summarises with the player's own keys only, so only players with keys get it, by their own switch,
        // and only while the server's switch (features.yml auto-memory-refresh.enabled) is on.
        boolean autoSummary = plugin.getConfigManager().isGlobalAutoSummaryEnabled() && plugin.getPlayerApiKeyManager().hasApiKeys(player.getUniqueId())
                && playerSettingsManager.isAutoSummaryEnabled(player);
        PlayerApiKeyManager.ApiKey key = plugin.getPlayerApiKeyManager().getActiveKey(player.getUniqueId());
        // A key limit of -1 means the key has no limit of its own, so the features.yml limit
        // applies.
        int limit = key != null && key.getAutoSummaryLimit() != -1 ? key.getAutoSummaryLimit() : plugin.getConfigManager().getGlobalAutoSummaryLimit();
        // The check is inclusive, so with a limit of 20 a refresh starts at exactly 20% free.
        if (autoSummary && freePercent <= limit) {
            plugin.summarizeAndRefreshSession(player);
        }
    }
}
