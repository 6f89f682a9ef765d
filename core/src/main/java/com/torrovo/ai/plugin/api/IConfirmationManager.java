package com.torrovo.ai.plugin.api;

import java.util.UUID;

/**
 * Pending confirmations per player: creating one returns a code, and confirm accepts either that
 * code or none.
 */
public interface IConfirmationManager {
    String createConfirmation(UUID playerId, String action, String entryName, String entryValue);
    boolean confirm(UUID playerId, String code);
    boolean confirm(UUID playerId);
}
