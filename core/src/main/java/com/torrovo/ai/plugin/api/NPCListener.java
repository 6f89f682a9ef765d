/*
 * Callback that takes the player and the string ID of an NPC.
 */
package com.torrovo.ai.plugin.api;

import org.bukkit.entity.Player;

public interface NPCListener {
    void onNPCInteract(Player player, String npcId);
}
