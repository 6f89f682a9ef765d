/*
 * Keeps each player's chat history in memory as an ordered list of role-tagged messages keyed by
 * player UUID, plus a last-activity timestamp per player. addMessage appends a message and
 * refreshes the timestamp. cleanupInactiveConversations later drops both the timestamp and the
 * history of players who have been idle longer than a TTL. Messages are immutable, so an edit
 * swaps in a new Message that keeps the same ID. Concurrent maps and copy-on-write lists let
 * different threads read and append without holding a shared lock.
 */
package com.torrovo.ai.plugin;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversationManager {

    /**
     * Each list is a CopyOnWriteArrayList, so iterating over a history is not disturbed by
     * concurrent appends or edits.
     */
    private final Map<UUID, List<Message>> conversationHistory = new ConcurrentHashMap<>();
    /**
     * Only players present here can be removed by cleanupInactiveConversations; the map is filled
     * by addMessage and updateLastInteraction.
     */
    private final Map<UUID, Long> lastInteraction = new ConcurrentHashMap<>();

    public void updateLastInteraction(UUID playerId) {
        lastInteraction.put(playerId, System.currentTimeMillis());
    }

    public void cleanupInactiveConversations(long ttlMillis) {
        long now = System.currentTimeMillis();
        // The test is strict: with a ttlMillis of 600000, an entry idle for 600001 ms is removed
        // with its history, while one idle for exactly 600000 ms is kept.
        lastInteraction.entrySet().removeIf(entry -> {
            if (now - entry.getValue() > ttlMillis) {
                conversationHistory.remove(entry.getKey());
                return true;
            }
            return false;
        });
    }

    public void addMessage(UUID playerId, Message message) {
        // computeIfAbsent creates the player's list atomically on the first message, so two
        // threads never create two lists for the same player.
        conversationHistory.computeIfAbsent(playerId, k -> new CopyOnWriteArrayList<>()).add(message);
        updateLastInteraction(playerId);
    }

    public Message getMessageById(UUID playerId, UUID messageId) {
        List<Message> history = conversationHistory.get(playerId);
        if (history != null) {
            for (Message msg : history) {
                if (msg.getMessageId().equals(messageId)) {
                    return msg;
                }
            }
        }
        return null;
    }

    public void editMessage(UUID playerId, UUID messageId, String newContent) {
        List<Message> history = conversationHistory.get(playerId);
        if (history != null) {
            for (int i = 0; i < history.size(); i++) {
                Message msg = history.get(i);
                if (msg.getMessageId().equals(messageId)) {
                    // The new Message reuses messageId and role, so getMessageById and
                    // getOriginalUserMessageForAiMessage still find the entry after the edit; an
                    // unknown player or ID leaves the history unchanged.
                    history.set(i, new Message(messageId, msg.getRole(), newContent));
                    return;
                }
            }
        }
    }

    public List<Message> getHistory(UUID playerId) {
        // For an unknown player, the empty list returned is not stored, so adding to it does not
        // create a history.
        return conversationHistory.getOrDefault(playerId, new CopyOnWriteArrayList<>());
    }

    public void clearHistory(UUID playerId) {
        conversationHistory.remove(playerId);
    }

    public void clearAllHistories() {
        conversationHistory.clear();
    }

    /**
     * Walks from the newest message to the oldest, first matching the assistant message by ID and
     * then taking the next user message found before it. For example, with history [user "A",
     * assistant X, user "B", assistant Y], passing Y returns "B". An unknown ID, or no earlier
     * user message, returns "".
     */
    public String getOriginalUserMessageForAiMessage(UUID playerId, UUID aiMessageId) {
        List<Message> history = conversationHistory.get(playerId);
        if (history == null || history.isEmpty()) return "";

        String userMessageContent = "";
        boolean foundAiMessage = false;

        // Iterate backwards to find the user message that immediately preceded the AI's response
        for (int i = history.size() - 1; i >= 0; i--) {
            Message msg = history.get(i);
            if (!foundAiMessage && msg.getMessageId().equals(aiMessageId) && msg.getRole().equalsIgnoreCase("assistant")) {
                foundAiMessage = true;
            } else if (foundAiMessage && msg.getRole().equalsIgnoreCase("user")) {
                userMessageContent = msg.getContent();
                break;
            }
        }
        return userMessageContent;
    }

    public void setHistory(UUID playerId, List<Message> history) {
        // Copies the given list, so later changes to the caller's list do not reach the stored
        // history; lastInteraction is not updated here.
        conversationHistory.put(playerId, new CopyOnWriteArrayList<>(history));
    }

    public int calculateTokens(UUID playerUUID) {
        List<Message> history = conversationHistory.getOrDefault(playerUUID, new CopyOnWriteArrayList<>());
        int totalTokens = 0;
        for (Message message : history) {
            // Basic estimation
            totalTokens += message.getContent().length() / 4;
        }
        return totalTokens;
    }

    public static class Message implements Serializable {
        private static final long serialVersionUID = 1L;
        private final UUID messageId;
        private final String role;
        private final String content;

        /**
         * Gives the message a new random ID; the three-argument constructor below keeps an
         * existing ID, which editMessage relies on.
         */
        public Message(String role, String content) {
            this.messageId = UUID.randomUUID();
            this.role = role;
            this.content = content;
        }

        public Message(UUID messageId, String role, String content) {
            this.messageId = messageId;
            this.role = role;
            this.content = content;
        }

        public UUID getMessageId() { return messageId; }
        public String getRole() { return role; }
        public String getContent() { return content; }
    }
}
