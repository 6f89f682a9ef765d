package com.torrovo.ai.plugin.api;

import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * Service for relaying player messages to the AI.
 */
public interface ChatService {
    /**
     * Completes once the message has been relayed; callers should not block the server thread
     * waiting on it.
     */
    CompletableFuture<Void> sendMessageToAI(Player player, AIMessage message);

    CompletableFuture<AIResponse> getAIResponse(AIMessage message);
}
