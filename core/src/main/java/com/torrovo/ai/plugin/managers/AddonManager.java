/*
 * Maps lowercase trigger phrases to a promotional reply for an add-on, and sends that reply to the
 * player when a chat message contains one of the phrases. The constructor fills the map once
 * through loadAddonFeatures, and after that checkForAddonCommand only reads it, testing each
 * phrase as a plain substring of the lowercased message. Several phrases share one reply text, so
 * the map holds one entry per phrase rather than one per add-on.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class AddonManager {

    private final NSRAIPlugin plugin;
    /**
     * Keys are matched as substrings of a lowercased message, so a key with any uppercase letter
     * could never match. ConcurrentHashMap keeps no iteration order, so the order of the puts
     * below does not decide match priority.
     */
    private final Map<String, AddonInfo> addonFeatures = new ConcurrentHashMap<>();

    public AddonManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        loadAddonFeatures();
    }

    /**
     * Each reply is built once with its & colour codes already converted, so checkForAddonCommand
     * can send the stored string as it is. Every put for one add-on reuses the same String, and
     * putting an existing key again would replace its entry.
     */
    private void loadAddonFeatures() {
        // Command-related features (primary keywords)
        String commandsProMessage = ChatColor.translateAlternateColorCodes('&', 
            "&eThis is part of the &bCommands Pro &eAdd-on. With it, AI can run complex commands easily.\n" +
            "&7Examples:\n" +
            "- Run /give Steve diamond_sword even if you type /giv steve daimond swerd.\n" +
            "- Execute /time set day and /weather clear in one chat message.\n" +
            "- Automatically run /heal if a player’s health drops below 5.");
        
        // Primary keywords
        addonFeatures.put("heal", new AddonInfo("NSR-AI-Commands-Pro", commandsProMessage));
        // Multi-word phrases need exactly one space between the words, and longer words still
        // match: "fix commands" contains "fix command", but "fix  command" with two spaces does
        // not.
        addonFeatures.put("fix command", new AddonInfo("NSR-AI-Commands-Pro", commandsProMessage));
        addonFeatures.put("multiple commands", new AddonInfo("NSR-AI-Commands-Pro", commandsProMessage));

        // Stats & leaderboard features (primary keywords)
        String advancedStatsMessage = ChatColor.translateAlternateColorCodes('&', 
            "&eThat’s in the &bAdvanced Player Stats &eAdd-on. It tracks players like never before.\n" +
            "&7Examples:\n" +
            "- Show top 5 richest players based on economy balance.\n" +
            "- Display K/D ratio of a player.\n" +
            "- Track blocks mined and distance traveled in real time.");
        
        // Primary keywords
        addonFeatures.put("leaderboard", new AddonInfo("advance-player-stats", advancedStatsMessage));
        addonFeatures.put("k/d", new AddonInfo("advance-player-stats", advancedStatsMessage));
        addonFeatures.put("richest", new AddonInfo("advance-player-stats", advancedStatsMessage));
        addonFeatures.put("blocks mined", new AddonInfo("advance-player-stats", advancedStatsMessage));
        // Short words also match inside longer ones: "skills" contains "kills", so a message about
        // skills gets the stats reply.
        addonFeatures.put("kills", new AddonInfo("advance-player-stats", advancedStatsMessage));
        addonFeatures.put("deaths", new AddonInfo("advance-player-stats", advancedStatsMessage));

        // File & knowledge features (primary keywords)
        String fileReadingMessage = ChatColor.translateAlternateColorCodes('&', 
            "&eThe &bFile Reading & Knowledge &eAdd-on lets me open and analyze server files.\n" +
            "&7Examples:\n" +
            "- Read server.properties to check current settings.\n" +
            "- Scan latest.log for errors.\n" +
            "- Suggest better values for spigot.yml performance tweaks.");
        
        // Primary keywords
        addonFeatures.put("read file", new AddonInfo("NSR-AI-File-Reading-Knowledge", fileReadingMessage));
        addonFeatures.put("read config", new AddonInfo("NSR-AI-File-Reading-Knowledge", fileReadingMessage));
        addonFeatures.put("check log", new AddonInfo("NSR-AI-File-Reading-Knowledge", fileReadingMessage));

        // Security & safety features (primary keywords)
        String adminToolkitMessage = ChatColor.translateAlternateColorCodes('&', 
            "&eThat’s in the &bAdmin AI Toolkit &eAdd-on, perfect for server security.\n" +
            "&7Examples:\n" +
            "- Detect if a player is AFK for too long and kick them.\n" +
            "- Alert admin if someone moves too fast (speed hacks).\n" +
            "- Track a specific player’s location in real time.");
        
        // Primary keywords
        addonFeatures.put("kick afk", new AddonInfo("NSR-AI-Admin-AI-Toolkit", adminToolkitMessage));
        addonFeatures.put("detect cheats", new AddonInfo("NSR-AI-Admin-AI-Toolkit", adminToolkitMessage));
        addonFeatures.put("track player", new AddonInfo("NSR-AI-Admin-AI-Toolkit", adminToolkitMessage));

        // API & speed boost features (primary keywords)
        String apiExpansionMessage = ChatColor.translateAlternateColorCodes('&', 
            "&eWith the &bAPI Expansion &eAdd-on, you can connect more AI accounts for faster responses.\n" +
            "&7Examples:\n" +
            "- Add up to 100 API keys instead of 30.\n" +
            "- Use both Gemini and OpenAI in one server.\n" +
            "- Prioritize fastest key for near-instant replies.");
        
        // Primary keywords
        addonFeatures.put("expand api", new AddonInfo("NSR-AI-API-Expansion", apiExpansionMessage));
        addonFeatures.put("add more keys", new AddonInfo("NSR-AI-API-Expansion", apiExpansionMessage));
    }

    /**
     * Returns true as soon as one phrase is found and sends only that entry's reply. When a
     * message holds phrases from two add-ons, the map's iteration order picks the reply. Because
     * matching is by substring, "my health is low" contains "heal" and gets the Commands Pro
     * reply.
     */
    public boolean checkForAddonCommand(Player player, String message) {
        // Lowercasing uses the default locale, and every key is lowercase, so "HEAL" and "Heal"
        // both match the "heal" key.
        String lowerCaseMessage = message.toLowerCase();
        
        for (Map.Entry<String, AddonInfo> entry : addonFeatures.entrySet()) {
            if (lowerCaseMessage.contains(entry.getKey())) {
                player.sendMessage(entry.getValue().getMessage());
                return true; // Command was add-on related and handled
            }
        }
        
        // An empty message also ends here, since no key in the map is empty.
        return false; // Command was not add-on related
    }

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
