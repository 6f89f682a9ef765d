/*
 * Holds one player's in-flight AI request: a random conversation ID, the player, the message as
 * asked, its start time in milliseconds, the scheduler task running it and a future that signals
 * its end. The task is attached after construction through setTask, so it stays null until then,
 * and cancel copes with that.
 */
package com.torrovo.ai.plugin.conversation;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.scheduler.BukkitTask;

public class ActiveConversation {

    private final UUID conversationId;
    private final UUID playerId;
    private final String originalMessage;
    /**
     * Volatile, so a task set on one thread is seen by cancel or getTask on another.
     */
    private volatile BukkitTask task;
    private final CompletableFuture<Void> completionFuture;
    private final long startTime;

    public ActiveConversation(UUID playerId, String originalMessage) {
        this.conversationId = UUID.randomUUID(); // Generate a unique ID for this conversation
        this.completionFuture = new CompletableFuture<>();
        this.playerId = playerId;
        this.originalMessage = originalMessage;
        this.startTime = System.currentTimeMillis();
    }

    public UUID getConversationId() {
        return conversationId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getOriginalMessage() {
        return originalMessage;
    }

    public BukkitTask getTask() {
        return task;
    }

    public void setTask(BukkitTask task) {
        this.task = task;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * A second call finds the task cancelled and the future already done, so it changes nothing.
     */
    public void cancel() {
        if (task != null && !task.isCancelled()) {
            task.cancel();
        }
        if (!completionFuture.isDone()) {
            completionFuture.complete(null);
        }
    }

    public CompletableFuture<Void> getCompletionFuture() {
        return completionFuture;
    }
}
