/*
 * Turns an IOException from an AI provider call into a key status change and a readable report.
 * Both methods classify the exception message with substring tests in a fixed order, and the first
 * match wins. A timeout only raises the key's fallback count. The other cases set the key to
 * INVALID, INACTIVE, LIMIT_REACHED or OVERLOADED, and rate-limit and 5xx/408 failures also
 * register the key with the overloaded-key tracker. Player keys also get an error count and a
 * coloured chat message sent through the scheduler, while global keys are reported as a warning in
 * the plugin log.
 */
package com.torrovo.ai.plugin;

import com.torrovo.ai.plugin.managers.PlayerApiKeyManager;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

public class ErrorLogger {

    private final NSRAIPlugin plugin;

    public ErrorLogger(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    public void handlePlayerApiError(Player player, PlayerApiKeyManager.ApiKey key, IOException e) {
        // A null exception message becomes "Unknown error", which matches no specific test and so
        // reaches the final INVALID branch.
        String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown error";
        String code = plugin.getApiKeyManager().extractErrorCode(errorMessage);
        String[] messageToSend;

        // Timeouts are tested first, so a message such as "timeout after 429" counts as a timeout:
        // the key is not disabled and only its fallback count rises.
        if (e instanceof SocketTimeoutException || errorMessage.toLowerCase().contains("timeout")) {
            key.incrementFallbackCount();
            messageToSend = new String[]{
                    ChatColor.YELLOW + "Error: Timeout. " + ChatColor.GRAY + "Suggestion: The request timed out. Trying next key..."
            };
        } else if (errorMessage.contains("401")) {
            // The test matches "401" anywhere in the text, so it takes precedence over every later
            // branch whenever that text appears.
            key.incrementErrorCount();
            key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.INVALID);
            messageToSend = new String[]{
                    ChatColor.RED + "Error " + code + ": Invalid API Key. " + ChatColor.GRAY + "Suggestion: Check your key is correct and active."
            };
        } else if (errorMessage.contains("models/") && errorMessage.contains("is not found")) {
            // In this method the missing-model test comes before the 429 and quota tests;
            // logGlobalApiError checks them in the reverse order, so the same message can be
            // classified differently for player and global keys.
            key.incrementErrorCount();
            key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.INACTIVE);
            messageToSend = new String[]{
                    ChatColor.RED + "Error " + code + ": Model Not Found. " + ChatColor.GRAY + "Suggestion: Change to a valid model for the " + key.getProvider().name() + " provider."
            };
        } else if (errorMessage.contains("429")) {
            // Rate limiting both records the key with the overloaded-key manager and marks it
            // OVERLOADED; callers such as PetSystem skip keys that the manager still reports as
            // overloaded.
            key.incrementErrorCount();
            plugin.getOverloadedKeyManager().setOverloaded(key);
            key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.OVERLOADED);
            messageToSend = new String[]{
                    ChatColor.RED + "Error " + code + ": Rate Limit Exceeded. " + ChatColor.GRAY + "Suggestion: " + "Please wait a moment before trying again. This key is temporarily disabled."
            };
        } else if (errorMessage.contains("insufficient_quota")) {
            key.incrementErrorCount();
            key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.LIMIT_REACHED);
            messageToSend = new String[]{
                    ChatColor.RED + "Error " + code + ": Quota/Billing Issue. " + ChatColor.GRAY + "Suggestion: " + "Check your API provider dashboard for billing status and limits. This key is temporarily disabled."
            };
        } else if (errorMessage.contains("API key expired")) {
            key.incrementErrorCount();
            key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.INACTIVE);
            messageToSend = new String[]{
                    ChatColor.RED + "Error " + code + ": API Key Expired. " + ChatColor.GRAY + "Suggestion: Your API key has expired. Please renew it."
            };
        } else if (errorMessage.contains("500") || errorMessage.contains("502") || errorMessage.contains("503") || errorMessage.contains("504") || errorMessage.contains("408")) {
            // Codes are matched as plain substrings, so any message containing "500" or "408"
            // anywhere, for example inside a longer number, lands here.
            key.incrementErrorCount();
            plugin.getOverloadedKeyManager().setOverloaded(key);
            key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.OVERLOADED);
            messageToSend = new String[]{
                    ChatColor.RED + "Error " + code + ": Service Temporarily Unavailable. " + ChatColor.GRAY + "Suggestion: " + "The API provider is experiencing issues. This key is temporarily disabled."
            };
        } else {
            // Any error not matched above invalidates the key, so callers stop choosing it while
            // it is not ACTIVE.
            key.incrementErrorCount();
            key.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.INVALID);
            messageToSend = new String[]{
                    ChatColor.RED + "Error " + code + ": Unknown API Error. " + ChatColor.GRAY + "Suggestion: Please validate your key and model permissions."
            };
        }

        // Send the messages on the main server thread
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The lambda runs later on the server thread, after this method has returned, and
            // captures messageToSend, which is assigned exactly once on every branch.
            for (String line : messageToSend) {
                player.sendMessage(line);
            }
        });
    }

    /**
     * Mirrors handlePlayerApiError for configured global keys, but never raises an error count and
     * writes one log line instead of messaging a player.
     */
    public void logGlobalApiError(ApiKeyManager.ApiKey key, IOException e) {
        String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown error";
        String code = plugin.getApiKeyManager().extractErrorCode(errorMessage);
        String errorName;
        String suggestion;

        // The branch order differs from the player path: 429 and insufficient_quota are tested
        // before the missing-model case.
        if (e instanceof SocketTimeoutException || errorMessage.toLowerCase().contains("timeout")) {
            key.incrementFallbackCount();
            errorName = "Request Timed Out";
            suggestion = "The service may be overloaded or unreachable. Check network connectivity.";
        } else if (errorMessage.contains("401")) {
            key.setStatus(ApiKeyManager.ApiKey.KeyStatus.INVALID);
            errorName = "Invalid API Key";
            suggestion = "Please check the key in your config.yml.";
        } else if (errorMessage.contains("429")) {
            plugin.getOverloadedKeyManager().setOverloaded(key);
            key.setStatus(ApiKeyManager.ApiKey.KeyStatus.OVERLOADED);
            errorName = "Rate Limit Exceeded";
            suggestion = "Please wait a moment before trying again. This key is temporarily disabled.";
        } else if (errorMessage.contains("insufficient_quota")) {
            key.setStatus(ApiKeyManager.ApiKey.KeyStatus.LIMIT_REACHED);
            errorName = "Quota/Billing Issue";
            suggestion = "Check your API provider dashboard for billing status and rate limits. This key is temporarily disabled.";
        } else if (errorMessage.contains("models/") && errorMessage.contains("is not found")) {
            key.setStatus(ApiKeyManager.ApiKey.KeyStatus.INACTIVE);
            errorName = "Model Not Found";
            // The type may be null here, so the suggestion uses the same UNKNOWN fallback as the
            // log line below.
            suggestion = "Change to a valid model for the " + (key.getType() != null ? key.getType().name() : "UNKNOWN") + " provider.";
        } else if (errorMessage.contains("API key expired")) {
            key.setStatus(ApiKeyManager.ApiKey.KeyStatus.INACTIVE);
            errorName = "API Key Expired";
            suggestion = "Your API key has expired. Please renew it.";
        } else if (errorMessage.contains("500") || errorMessage.contains("502") || errorMessage.contains("503") || errorMessage.contains("504") || errorMessage.contains("408")) {
            plugin.getOverloadedKeyManager().setOverloaded(key);
            key.setStatus(ApiKeyManager.ApiKey.KeyStatus.OVERLOADED);
            errorName = "Service Temporarily Unavailable";
            suggestion = "The API provider is experiencing issues. This key is temporarily disabled.";
        } else {
            key.setStatus(ApiKeyManager.ApiKey.KeyStatus.INVALID);
            errorName = "Unknown Error";
            suggestion = "Check the full error body for details.";
        }

        // The key type may be null, so fall back to a placeholder name
        String typeName = (key.getType() != null) ? key.getType().name() : "UNKNOWN";

        // Produces a line such as "[NSR-AI] Global OPENAI Key Failure. Error 401: Invalid API Key.
        // Suggestion: ...", where the type name comes from key.getType().
        plugin.getLogger().warning(String.format(
                "[NSR-AI] Global %s Key Failure. Error %s: %s. Suggestion: %s",
                typeName, code, errorName, suggestion
        ));
    }
}
