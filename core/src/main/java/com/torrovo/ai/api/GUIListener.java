/*
 * Single-method callback taking the player and an action string for a GUI event.
 */
package com.torrovo.ai.api;

import org.bukkit.entity.Player;

public interface GUIListener {
    void onGUIEvent(Player player, String action);
}
