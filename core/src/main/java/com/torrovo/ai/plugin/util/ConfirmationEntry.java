/*
 * Fixed record of one pending confirmation: who asked, what kind of action, the original input and
 * the AI's answer.
 */
package com.torrovo.ai.plugin.util;

import java.util.UUID;

public class ConfirmationEntry {
    private final UUID playerId;
    private final String actionType;
    private final String originalContent;
    private final String aiResponse;
    private final long timestamp;

    public ConfirmationEntry(UUID playerId, String actionType, String originalContent, String aiResponse) {
        this.playerId = playerId;
        this.actionType = actionType;
        this.originalContent = originalContent;
        this.aiResponse = aiResponse;
        // Creation time in milliseconds; ConfirmationManager measures the two-minute expiry from
        // this value only.
        this.timestamp = System.currentTimeMillis();
    }

    public UUID getPlayerId() { return playerId; }
    public String getActionType() { return actionType; }
    public String getOriginalContent() { return originalContent; }
    public String getAiResponse() { return aiResponse; }
    public long getTimestamp() { return timestamp; }
}
