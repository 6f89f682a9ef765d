package com.torrovo.ai.plugin.api;

import java.util.List;
import java.util.UUID;

/**
 * Per-player message history in IMessage form, which can be appended to, read or cleared.
 */
public interface IConversationManager {
    void addMessage(UUID playerId, IMessage message);
    List<IMessage> getHistory(UUID playerId);
    void clearHistory(UUID playerId);
}
