/*
 * Tracks each player's last activity time and, from a repeating background task, notifies staff
 * when an online player has been idle past a timeout. Callers feed updateActivity on player
 * actions and removePlayer on quit; the task reads the shared map, broadcasts from the main
 * thread, then resets that player's time so each idle stretch is announced once per timeout
 * period. Constructing the manager starts the task.
 */
package com.torrovo.ai.advanced_stats.managers;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AfkManager {

    private final JavaPlugin plugin;
    private final long afkTimeoutMillis;
    /**
     * Concurrent map because the async timer and main-thread callers both read and write it.
     */
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();

    public AfkManager(JavaPlugin plugin, long afkTimeoutSeconds) {
        this.plugin = plugin;
        // Seconds to milliseconds, e.g. 300 becomes 300000.
        this.afkTimeoutMillis = afkTimeoutSeconds * 1000;
        startAfkCheckTask();
    }

    public void updateActivity(Player player) {
        lastActivity.put(player.getUniqueId(), System.currentTimeMillis());
    }

    public void removePlayer(Player player) {
        lastActivity.remove(player.getUniqueId());
    }

    private void startAfkCheckTask() {
        // 600 ticks is 30 seconds at 20 ticks per second, used for both the first delay and the
        // period.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            long now = System.currentTimeMillis();
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.hasPermission("nsr-ai.afk.bypass")) continue;

                // A player with no recorded activity counts as active now, so they are never
                // flagged until updateActivity has run for them once.
                long lastSeen = lastActivity.getOrDefault(player.getUniqueId(), now);
                if (now - lastSeen > afkTimeoutMillis) {
                    // Broadcast on the main thread.
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // Integer division rounds down, so a 90-second timeout prints "1 minutes"
                        // and anything under 60 seconds prints 0.
                        String message = ChatColor.YELLOW + "[AFK] " + player.getName() + " has been inactive for over " + (afkTimeoutMillis / 1000 / 60) + " minutes.";
                        Bukkit.broadcast(message, "nsr-ai.admin.afk-notify");
                    });
                    // Reset activity so the notice isn't repeated on every check
                    updateActivity(player);
                }
            }
        }, 600L, 600L); // Check every 30 seconds
    }
}
