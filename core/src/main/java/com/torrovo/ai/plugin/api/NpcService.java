package com.torrovo.ai.plugin.api;

/**
 * Service for NPC skins and NPC interaction events.
 */
public interface NpcService {
    /**
     * Update an NPC's skin.
     * @param npcId The ID of the NPC.
     * @param mimeType The MIME type of the skin data.
     * @param base64Data The encoded skin data.
     */
    void updateNPCSkin(String npcId, String mimeType, String base64Data);

    /**
     * Register a listener for NPC events (e.g. interaction).
     */
    void registerNPCListener(NPCListener listener);
}
