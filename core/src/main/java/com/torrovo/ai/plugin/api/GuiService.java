package com.torrovo.ai.plugin.api;

import org.bukkit.entity.Player;

/**
 * Service for opening custom GUIs and receiving their events.
 */
public interface GuiService {
    /**
     * Open a custom GUI for the player.
     * @param player The player
     * @param builder The GUI builder specifying the layout and content
     */
    void openCustomGUI(Player player, GUIBuilder builder);

    /**
     * Register a listener for GUI events.
     */
    void registerGUIListener(GUIListener listener);
}
