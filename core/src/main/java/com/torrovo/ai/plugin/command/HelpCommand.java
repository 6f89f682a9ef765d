/*
 * Sends one player the in-game help listing for the /ai command. Which lines appear depends on the
 * plugin's feature toggles, the player's admin-mode flag and whether an addon with a given name is
 * loaded. handleHelpCommand re-reads the toggles and the admin flag on every call. Only the addon
 * lookup is memoized, in two fields shared across calls. That stored value is recomputed after
 * five seconds, or on the next call after invalidateCache clears it.
 */
package com.torrovo.ai.plugin.command;

import com.torrovo.ai.plugin.NSRAIPlugin;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Keeps no per-player data: the only state between calls is the addon lookup result and when it
 * was taken.
 */
public class HelpCommand {

    /**
     * Source of every condition used below: the feature toggles, the admin-mode map and the addon
     * manager.
     */
    private final NSRAIPlugin plugin;
    /**
     * A boxed Boolean so null can mean no stored answer; a null value forces a fresh addon lookup
     * on the next call.
     */
    private Boolean isAdvancedPlayerStatsAddonLoadedCached = null;
    /**
     * Wall-clock milliseconds of the last real lookup. Its starting value of 0 never matters,
     * because the null cache forces the first lookup anyway.
     */
    private long lastAddonCheckTime = 0;

    public HelpCommand(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Clears only the stored result and leaves the timestamp alone. The null check by itself is
     * enough to force a recheck, so the next help listing reflects the current addons rather than
     * waiting up to five seconds.
     */
    public void invalidateCache() {
        isAdvancedPlayerStatsAddonLoadedCached = null;
    }

    // Result is cached and re-checked at most every 5 seconds
    private boolean isAdvancedPlayerStatsAddonLoaded() {
        long now = System.currentTimeMillis();
        // The comparison is strictly greater-than, measured from the last lookup. Example: a
        // lookup at t=1000 is reused for a call at t=6000 (elapsed 5000), but a call at t=6001
        // (elapsed 5001) recomputes it.
        if (isAdvancedPlayerStatsAddonLoadedCached == null || now - lastAddonCheckTime > 5000L) {
            // A missing addon manager yields false, and the && short-circuit stops the second
            // getAddonManager call from running on null. The name match is exact and
            // case-sensitive, and an empty addon list also gives false.
            isAdvancedPlayerStatsAddonLoadedCached = plugin.getAddonManager() != null && 
                plugin.getAddonManager().getAddons().stream()
                    .anyMatch(addon -> addon.getName().equals("NSR-AI-Advanced-Player-Stats"));
            // Updated only when a lookup actually runs, so reused answers do not extend the
            // five-second window.
            lastAddonCheckTime = now;
        }
        // Unboxing cannot hit null here, since the branch above assigns a value whenever the field
        // was null.
        return isAdvancedPlayerStatsAddonLoadedCached;
    }

    public void handleHelpCommand(Player player) {
        // Players absent from the admin-mode map count as non-admin. The flag is read once and
        // reused by every admin-dependent section below.
        boolean isAdmin = plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false);

        player.sendMessage(ChatColor.AQUA + "--- NSR-AI Commands ---");
        player.sendMessage(ChatColor.YELLOW + "/ai <message>" + ChatColor.GRAY + " - Engage in a conversation with the AI. The AI will respond based on its knowledge and context.");

        // The "data all" line is nested in this block, so it needs both the data toggle and admin
        // mode; admin mode alone does not show it.
        if (plugin.isDataCommandEnabled()) {
            player.sendMessage(ChatColor.YELLOW + "/ai data <query>" + ChatColor.GRAY + " - Query the AI's knowledge base for information. Get instant answers on various topics.");
            if (isAdmin) {
                player.sendMessage(ChatColor.YELLOW + "/ai data all" + ChatColor.GRAY + " - View all entries currently stored in the AI's knowledge base. Requires admin mode.");
            }
        }
        // Both the admin and disable lines require the player to be in admin mode already and the
        // toggle to be on, so players outside admin mode never see /ai admin here.
        if (isAdmin && plugin.isAdminDisableCommandEnabled()) {
            player.sendMessage(ChatColor.YELLOW + "/ai admin <code>" + ChatColor.GRAY + " - Toggle administrator mode for advanced plugin management. Requires a valid activation code.");
            player.sendMessage(ChatColor.YELLOW + "/ai disable" + ChatColor.GRAY + " - Disable your current admin mode session. Only available when admin mode is active.");
        }
        // All three version variants depend on the same single toggle and always appear or vanish
        // together.
        if (plugin.isVersionCommandEnabled()) {
            player.sendMessage(ChatColor.YELLOW + "/ai version (or /ai v)" + ChatColor.GRAY + " - Display the current plugin version and check for available updates.");
            player.sendMessage(ChatColor.YELLOW + "/ai version security (or /ai v s)" + ChatColor.GRAY + " - Show the version of the security library used by the plugin.");
            player.sendMessage(ChatColor.YELLOW + "/ai version bug (or /ai v b)" + ChatColor.GRAY + " - Display the current internal bug fix version of the plugin.");
        }
        // Only the wording of the add and remove lines depends on the confirmation toggles; each
        // command is listed for admins either way.
        if (isAdmin) {
            if (plugin.isAddConfirmCommandEnabled()) {
                player.sendMessage(ChatColor.YELLOW + "/ai add <keyword>, <message_content>" + ChatColor.GRAY + " - Add new knowledge entries to the AI's database. Requires confirmation.");
            } else {
                player.sendMessage(ChatColor.YELLOW + "/ai add <keyword>, <message_content>" + ChatColor.GRAY + " - Add new knowledge entries to the AI's database. No confirmation needed.");
            }
            if (plugin.isRemoveConfirmCommandEnabled()) {
                player.sendMessage(ChatColor.YELLOW + "/ai remove <keyword>" + ChatColor.GRAY + " - Remove existing knowledge entries from the AI's database. Requires confirmation.");
            } else {
                player.sendMessage(ChatColor.YELLOW + "/ai remove <keyword>" + ChatColor.GRAY + " - Remove existing knowledge entries from the AI's database. No confirmation needed.");
            }
            // Listed for every admin, even when both confirmation toggles are off.
            player.sendMessage(ChatColor.YELLOW + "/ai confirm <code>" + ChatColor.GRAY + " - Confirm a pending action, such as adding or removing knowledge entries.");
        }
        // Reload needs both admin mode and its own toggle.
        if (isAdmin && plugin.isReloadCommandEnabled()) {
            player.sendMessage(ChatColor.YELLOW + "/ai reload [f|features|nsr-ai|k|knowledge|c|config]" + ChatColor.GRAY + " - Reload plugin configurations (main, features, knowledge base) without restarting the server.");
        }
        // The cache and memory lines that follow each depend on their own toggle only, not on
        // admin mode. Any combination of the four can appear.
        if (plugin.isCacheClearEnabled()) {
            player.sendMessage(ChatColor.YELLOW + "/ai cache clear" + ChatColor.GRAY + " - Clear your current AI conversation cache, starting a new session.");
        }
        if (plugin.isCacheRefreshEnabled()) {
            player.sendMessage(ChatColor.YELLOW + "/ai cache refresh" + ChatColor.GRAY + " - Refresh your conversation cache from logs, restoring previous context.");
        }
        if (plugin.isMemoryClearEnabled()) {
            player.sendMessage(ChatColor.YELLOW + "/ai memory clear" + ChatColor.GRAY + " - Summarize and clear your AI conversation memory, freeing up resources.");
        }
        if (plugin.isMemoryRefreshEnabled()) {
            player.sendMessage(ChatColor.YELLOW + "/ai memory refresh" + ChatColor.GRAY + " - Summarize and refresh your AI conversation memory from logs.");
        }

        // From here down to the UI section, every line is sent unconditionally. The help text for
        // these sections does not change with toggles or admin mode.
        player.sendMessage(ChatColor.AQUA + "--- API Key Management ---");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey" + ChatColor.GRAY + " - Manage your personal API keys for AI services. Shows key management options.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey store <projectId>" + ChatColor.GRAY + " - Convert your active session key into a permanent stored key with a project ID.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey fallback global <true|false>" + ChatColor.GRAY + " - Enable or disable global API key fallback if your personal key fails.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey info [all|key-id]" + ChatColor.GRAY + " - View detailed information and statistics for your API keys.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey model <key-id> <new-model>" + ChatColor.GRAY + " - Change the AI model used by a specific API key.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey list" + ChatColor.GRAY + " - List all your stored and session-based API keys.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey clear [all|key-id]" + ChatColor.GRAY + " - Delete specific or all API keys from your account.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey timer <key-id> remove" + ChatColor.GRAY + " - Manually clear the overloaded status of an API key.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey msg save <true|false>" + ChatColor.GRAY + " - Control whether your AI chat history is saved to plugin logs.");
        // The description mentions a "k" suffix, for example 32k standing for 32000 tokens; this
        // method only prints that text.
        player.sendMessage(ChatColor.YELLOW + "/ai apikey context <projectid|all> <limit>" + ChatColor.GRAY + " - Set the maximum conversation context (in tokens) for a specific API key or all keys. This determines how much history the AI remembers. Use 'k' for thousands (e.g., 32k for 32000 tokens).");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey autosummary <projectid|all> <on|off>" + ChatColor.GRAY + " - Enable or disable automatic conversation summarization for a specific API key or all keys when context is low.");
        player.sendMessage(ChatColor.YELLOW + "/ai apikey autosummary limit <projectid|all> <percentage>" + ChatColor.GRAY + " - Set the percentage threshold (e.g., 50 for 50%) at which auto-summary triggers for a specific API key or all keys.");

        // The chat command lines are fixed text with no toggle check.
        player.sendMessage(ChatColor.AQUA + "--- Chat Commands ---");
        player.sendMessage(ChatColor.YELLOW + "/ai chat save <chat-name>" + ChatColor.GRAY + " - Save your current AI conversation under a given name.");
        player.sendMessage(ChatColor.YELLOW + "/ai chat list" + ChatColor.GRAY + " - List all your saved AI conversations.");
        player.sendMessage(ChatColor.YELLOW + "/ai chat resume <chat-name>" + ChatColor.GRAY + " - Resume a previously saved AI conversation.");
        player.sendMessage(ChatColor.YELLOW + "/ai chat delete <chat-name>" + ChatColor.GRAY + " - Delete a saved AI conversation.");

        // The pet lines are always listed in full, whether or not the player has a pet.
        player.sendMessage(ChatColor.AQUA + "--- Pet Commands ---");
        player.sendMessage(ChatColor.YELLOW + "/ai pet" + ChatColor.GRAY + " - View details about your active pet. If no pet is active, shows general pet commands.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet tame" + ChatColor.GRAY + " - Tame a new pet. (Usage may vary based on pet type and configuration.)");
        player.sendMessage(ChatColor.YELLOW + "/ai pet inv" + ChatColor.GRAY + " - Access your pet's inventory.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet info" + ChatColor.GRAY + " - Display detailed information about your pet, including stats and mood.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet share <pet_name> [allow] [relationship]" + ChatColor.GRAY + " - Generate a shareable link for your pet, allowing others to interact with it.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet removefriend <player_name> <pet_name>" + ChatColor.GRAY + " - Remove a friend's access to your pet.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet relation <pet_name> <player_name> <new_relationship>" + ChatColor.GRAY + " - Change a friend's relationship status with your pet.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet link list" + ChatColor.GRAY + " - List your pets that are shared with other players.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet linked list" + ChatColor.GRAY + " - List pets owned by other players that you are linked with.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet unlink <pet_name>" + ChatColor.GRAY + " - Remove your link to another player's pet.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet nickname <new_nickname>" + ChatColor.GRAY + " - Set a new nickname for your pet.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet inv allow <pet_name> <player_name>" + ChatColor.GRAY + " - Grant another player access to your pet's inventory.");

        // These entries describe clickable elements rather than typed commands. The regenerate
        // sub-options are indented with a grey dash and a white label.
        player.sendMessage(ChatColor.AQUA + "--- UI/UX Elements ---");
        player.sendMessage(ChatColor.YELLOW + "[Stop] button" + ChatColor.GRAY + " - Appears below an AI response when it's still generating. Clicking this will immediately halt the AI's response generation.");
        player.sendMessage(ChatColor.YELLOW + "[Edit] button" + ChatColor.GRAY + " - Appears below an AI response. Clicking this allows you to edit your last message, effectively re-prompting the AI with your revised input.");
        player.sendMessage(ChatColor.YELLOW + "[Regenerate] button" + ChatColor.GRAY + " - Appears below an AI response. Clicking this will open a menu with several options to regenerate the AI's last response:");
        player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + "More Details: " + ChatColor.GRAY + "Requests a longer, more comprehensive response from the AI.");
        player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + "Simple/Direct: " + ChatColor.GRAY + "Asks the AI for a concise, straightforward answer.");
        player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + "Default: " + ChatColor.GRAY + "Regenerates the response using the default settings, similar to the original generation.");
        player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + "Creative: " + ChatColor.GRAY + "Encourages the AI to provide a more imaginative or unique response.");
        player.sendMessage(ChatColor.GRAY + "  - " + ChatColor.WHITE + "Concise: " + ChatColor.GRAY + "Requests a very brief and to-the-point response from the AI.");
        // This text explains that a low percentage means the context is nearly full.
        player.sendMessage(ChatColor.YELLOW + "[Context: X%]" + ChatColor.GRAY + " - Displays your current conversation context usage. When this percentage is low (context almost full), auto-summary may trigger if enabled, summarizing past conversation to free up memory for new messages.");

        // This may trigger the timed addon lookup. Without the addon, the whole privacy section,
        // header included, is left out.
        if (isAdvancedPlayerStatsAddonLoaded()) {
            player.sendMessage(ChatColor.AQUA + "--- Privacy Commands ---");
            // Admins see the form that takes a target player; everyone else sees the self-only
            // form, never both.
            if (isAdmin) {
                player.sendMessage(ChatColor.YELLOW + "/ai privacy <player> <feature> [on|off]" + ChatColor.GRAY + " - Manage privacy settings for a specific player and feature. Requires admin mode.");
            } else {
                player.sendMessage(ChatColor.YELLOW + "/ai privacy <feature> [on|off]" + ChatColor.GRAY + " - Manage your own privacy settings for a specific feature.");
            }
        }

        // The closing rule and the note are always sent, so every listing ends the same way
        // whatever sections appeared above.
        player.sendMessage(ChatColor.AQUA + "-------------------------");
        player.sendMessage(ChatColor.GRAY + "Note: Some commands may not be present, misconfigured, or have incorrect descriptions based on server settings.");
    }
}
