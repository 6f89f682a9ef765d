/*
 * Callback that takes a player and an action string for GUI events.
 */
package com.torrovo.ai.plugin.api;

import org.bukkit.entity.Player;

public interface GUIListener {
    void onGUIEvent(Player player, String action);
}
