package com.torrovo.ai.api.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired off the main thread after the AI answered a player and before the answer is shown.
 * Cancelling it drops the answer.
 */
public class AIChatEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String message;
    private String response;
    private boolean cancelled;

    public AIChatEvent(Player player, String message, String response) {
        super(true);
        this.player = player;
        this.message = message;
        this.response = response;
    }

    public String getResponse() {
        return response;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
