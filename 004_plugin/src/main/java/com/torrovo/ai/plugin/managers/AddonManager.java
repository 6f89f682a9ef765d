package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Maps chat phrases to upsell messages for optional add-ons; built once in the constructor and
 * only read afterwards.
 */
public class AddonManager {

    private final NSRAIPlugin plugin;
    private final Map<String, AddonInfo> addonFeatures;

    public AddonManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        // HashMap gives no iteration order, so when a message contains several phrases, which
        // add-on message is sent is not fixed.
        this.addonFeatures = new HashMap<>();
        loadAddonFeatures();
    }

    /**
     * Keys must be lowercase because matching lowercases the message but not the keys; an
     * uppercase key could never match.
     */
    private void loadAddonFeatures() {
        // Commands Pro Add-on
        String commandsProMessage = ChatColor.translateAlternateColorCodes('&',
            "&eThis is part of the &bCommands Pro &eAdd-on. With it, AI can run complex commands easily.\n" +
            "&7Examples:\n" +
            "- Run /give Steve diamond_sword even if you type /giv steve daimond swerd.\n" +
            "- Execute /time set day and /weather clear in one chat message.\n" +
            "- Automatically run /heal if a player\u2019s health drops below 5.");
        // Several phrases share one message string, so editing the text for an add-on changes
        // every phrase pointing to it.
        addonFeatures.put("heal", new AddonInfo("NSR-AI-Commands-Pro", commandsProMessage));
        addonFeatures.put("fix command", new AddonInfo("NSR-AI-Commands-Pro", commandsProMessage));
        addonFeatures.put("multiple commands", new AddonInfo("NSR-AI-Commands-Pro", commandsProMessage));

        // Advanced Player Stats Add-on
        String advancedStatsMessage = ChatColor.translateAlternateColorCodes('&',
            "&eThat\u2019s in the &bAdvanced Player Stats &eAdd-on. It tracks players like never before.\n" +
            "&7Examples:\n" +
            "- Show top 5 richest players based on economy balance.\n" +
            "- Display K/D ratio of a player.\n" +
            "- Track blocks mined and distance traveled in real time.");
        addonFeatures.put("leaderboard", new AddonInfo("advance-player-stats", advancedStatsMessage));
        addonFeatures.put("k/d", new AddonInfo("advance-player-stats", advancedStatsMessage));
        addonFeatures.put("richest", new AddonInfo("advance-player-stats", advancedStatsMessage));
        addonFeatures.put("blocks mined", new AddonInfo("advance-player-stats", advancedStatsMessage));
        // Plain substring matching means "kills" also fires inside words such as "skills", and
        // "deaths" fires for any mention of deaths.
        addonFeatures.put("kills", new AddonInfo("advance-player-stats", advancedStatsMessage));
        addonFeatures.put("deaths", new AddonInfo("advance-player-stats", advancedStatsMessage));

        // File Reading & Knowledge Add-on
        String fileReadingMessage = ChatColor.translateAlternateColorCodes('&',
            "&eThe &bFile Reading & Knowledge &eAdd-on lets me open and analyze server files.\n" +
            "&7Examples:\n" +
            "- Read server.properties to check current settings.\n" +
            "- Scan latest.log for errors.\n" +
            "- Suggest better values for spigot.yml performance tweaks.");
        addonFeatures.put("read file", new AddonInfo("NSR-AI-File-Reading-Knowledge", fileReadingMessage));
        addonFeatures.put("read config", new AddonInfo("NSR-AI-File-Reading-Knowledge", fileReadingMessage));
        addonFeatures.put("check log", new AddonInfo("NSR-AI-File-Reading-Knowledge", fileReadingMessage));

        // Admin AI Toolkit Add-on
        String adminToolkitMessage = ChatColor.translateAlternateColorCodes('&',
            "&eThat\u2019s in the &bAdmin AI Toolkit &eAdd-on, perfect for server security.\n" +
            "&7Examples:\n" +
            "- Detect if a player is AFK for too long and kick them.\n" +
            "- Alert admin if someone moves too fast (speed hacks).\n" +
            "- Track a specific player\u2019s location in real time.");
        addonFeatures.put("kick afk", new AddonInfo("NSR-AI-Admin-AI-Toolkit", adminToolkitMessage));
        addonFeatures.put("detect cheats", new AddonInfo("NSR-AI-Admin-AI-Toolkit", adminToolkitMessage));
        addonFeatures.put("track player", new AddonInfo("NSR-AI-Admin-AI-Toolkit", adminToolkitMessage));

        // API Expansion Add-on
        String apiExpansionMessage = ChatColor.translateAlternateColorCodes('&',
            "&eWith the &bAPI Expansion &eAdd-on, you can connect more AI accounts for faster responses.\n" +
            "&7Examples:\n" +
            "- Add up to 100 API keys instead of 30.\n" +
            "- Use both Gemini and OpenAI in one server.\n" +
            "- Prioritize fastest key for near-instant replies.");
        addonFeatures.put("expand api", new AddonInfo("NSR-AI-API-Expansion", apiExpansionMessage));
        addonFeatures.put("add more keys", new AddonInfo("NSR-AI-API-Expansion", apiExpansionMessage));
    }

    /**
     * Checks if a player's message contains a phrase related to an add-on feature.
     * If so, sends the corresponding add-on message and returns true.
     *
     * @param player The player who sent the message.
     * @param message The message content.
     * @return true if an add-on command was handled, false otherwise.
     */
    public boolean checkForAddonCommand(Player player, String message) {
        // Default-locale lowercasing; under a Turkish locale "I" becomes a dotless i, so phrases
        // containing "i" may stop matching uppercase input.
        String lowerCaseMessage = message.toLowerCase();
        for (Map.Entry<String, AddonInfo> entry : addonFeatures.entrySet()) {
            // Only the first matching phrase wins and at most one message is sent per chat line.
            if (lowerCaseMessage.contains(entry.getKey())) {
                player.sendMessage(entry.getValue().getMessage());
                return true;
            }
        }
        return false;
    }

    /**
     * The add-on name is stored alongside the message but matching uses only the message.
     */
    private static class AddonInfo {
        private final String addonName;
        private final String message;

        public AddonInfo(String addonName, String message) {
            this.addonName = addonName;
            this.message = message;
        }

        public String getAddonName() {
            return addonName;
        }

        public String getMessage() {
            return message;
        }
    }
}
