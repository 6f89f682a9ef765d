package com.torrovo.ai.api;

import java.util.concurrent.CompletableFuture;

import org.bukkit.entity.Player;

/**
 * One AI request, configured fluently and sent with execute(); the future completes with the
 * reply text.
 */
public class AskAI {
    private final String prompt;
    private Player player;
    private String provider;
    private String model;
    private boolean usePlayerOnly;
    private boolean useGlobalOnly;

    AskAI(String prompt) {
        this.prompt = prompt;
    }

    public AskAI setPlayerContext(Player player) {
        this.player = player;
        return this;
    }

    public AskAI setProvider(String provider) {
        this.provider = provider;
        return this;
    }

    public AskAI setModel(String model) {
        this.model = model;
        return this;
    }

    /** Answers with the player's own API keys only. */
    public AskAI usePlayerApiKey(Player player) {
        this.player = player;
        this.usePlayerOnly = true;
        return this;
    }

    /** Answers with the server's API keys only. */
    public AskAI useGlobalApiKey() {
        this.useGlobalOnly = true;
        return this;
    }

    public CompletableFuture<String> execute() {
        return NSRaiAPI.core().internalConversationAsk(prompt, player, usePlayerOnly, useGlobalOnly,
                null, null, null, null, model, provider, null);
    }
}
