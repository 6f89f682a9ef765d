package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.ConversationManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One saved checkpoint of a conversation and when it was saved; written to disk by Java
 * serialization.
 */
public class SavedChatEntry implements Serializable {
    /**
     * Changing this id makes existing .blackforge files fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    private final List<ConversationManager.Message> conversation;
    private final long timestamp;

    public SavedChatEntry(List<ConversationManager.Message> conversation) {
        // Kept as given, without a copy. saveCurrentChat passes in a fresh list.
        this.conversation = conversation;
        this.timestamp = System.currentTimeMillis();
    }

    public List<ConversationManager.Message> getConversation() { return conversation; }

    public String getFormattedTimestamp() {
        // Uses the server's default time zone. A new formatter is made per call because
        // SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
    }
}
