/*
 * Single-method callback taking the player and the NPC's name for an interaction.
 */
package com.torrovo.ai.api;

import org.bukkit.entity.Player;

public interface NPCListener {
    void onNPCInteract(Player player, String npcName);
}
