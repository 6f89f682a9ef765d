package com.torrovo.ai.plugin.api;

import java.util.Map;

/**
 * Key-value knowledge store; searching and full listing take an admin flag, and removal returns a
 * string for the key.
 */
public interface IKnowledgeManager {
    void addKnowledge(String key, String value, boolean reload);
    String removeKnowledge(String key);
    Map<String, String> searchKnowledge(String query, boolean isAdmin);
    Map<String, String> getAllKnowledge(boolean isAdmin);
    void loadKnowledgeBase();
}
