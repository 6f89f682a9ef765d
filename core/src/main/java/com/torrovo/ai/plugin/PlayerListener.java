/*
 * Listens for chat messages and hands each one to the plugin's chat logger, along with whether the
 * sender is in admin mode. Messages are skipped when no chat logger exists or when the privacy
 * manager reports that the sender opted out.
 */
package com.torrovo.ai.plugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PlayerListener implements Listener {

    private final NSRAIPlugin plugin;

    public PlayerListener(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Bukkit may fire this event off the main server thread, so the logger, privacy manager and
     * admin map are reached from that thread.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();

        if (plugin.getChatLogger() != null) {
            // Controllo Privacy: non loggare se il giocatore ha fatto opt-out
            if (plugin.getPrivacyManager() != null) {
                if (plugin.getPrivacyManager().isOptedOut(player)) {
                    return;
                }
            }

            // Players missing from the admin-mode map count as non-admin through the false
            // default.
            boolean isAdmin = plugin.getAdminModePlayers().getOrDefault(player.getUniqueId(), false);
            plugin.getChatLogger().log(player, message, isAdmin, false);
        }
    }
}
