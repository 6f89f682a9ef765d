package com.torrovo.ai.plugin.conversation;

import com.torrovo.ai.api.events.AIChatEvent;
import com.torrovo.ai.plugin.ConversationManager;
import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.managers.InteractiveMessageManager;
import com.torrovo.ai.plugin.util.MarkdownFormatter;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class ActiveConversationManager {

    private final NSRAIPlugin plugin;
    private final InteractiveMessageManager interactiveMessageManager;
    private final Map<UUID, ActiveConversation> activeConversations = new ConcurrentHashMap<>();
    private final Map<UUID, ActiveConversation> lastCompletedConversations = new ConcurrentHashMap<>();
    private final Map<UUID, BukkitTask> thinkingTasks = new ConcurrentHashMap<>();

    public ActiveConversationManager(NSRAIPlugin plugin, InteractiveMessageManager interactiveMessageManager) {
        this.plugin = plugin;
        this.interactiveMessageManager = interactiveMessageManager;

        // 10-Minute Cache Clearer
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Entries age from when the conversation started, not when it completed, so an answer
            // that took a while is dropped sooner. With the one-minute timer, an entry lives
            // between 10 and about 11 minutes after its start.
            long now = System.currentTimeMillis();
            // Remove completed conversations older than 10 minutes
            lastCompletedConversations.entrySet().removeIf(entry -> (now - entry.getValue().getStartTime()) > 600_000);
        }, 1200L, 1200L); // 1200 ticks = 1 minute
    }

    public CompletableFuture<Void> startConversation(Player player, String message, boolean isAdmin) {
        return startConversation(player, message, isAdmin, true, false, false, null, null, null, null, null, null, null);
    }

    public CompletableFuture<Void> startConversation(Player player, String message, boolean isAdmin, boolean displayPrompt) {
        return startConversation(player, message, isAdmin, displayPrompt, false, false, null, null, null, null, null, null, null);
    }

    public CompletableFuture<Void> startConversation(Player player, String message, boolean isAdmin, boolean displayPrompt, boolean usePlayerOnly, boolean useGlobalOnly, Float temperature, Float topP, Integer topK, Integer maxTokens, String modelOverride, String providerOverride, Map<String, Object> customSettings) {
        UUID playerId = player.getUniqueId();

        // Cooldown Check
        long lastUse = plugin.getAiChatCooldown().getOrDefault(playerId, 0L);
        // With no stored use the default of 0 makes timeLeft negative, so a first request always
        // passes. The cooldown is stamped only on a successful reply, so failed or cancelled
        // requests cost nothing.
        long timeLeft = (lastUse + plugin.getAiChatCooldownDuration()) - System.currentTimeMillis();
        if (plugin.isAiChatCooldownEnabled() && timeLeft > 0) {
            player.sendMessage(ChatColor.RED + "You must wait " + String.format("%.1f", timeLeft / 1000.0) + " seconds before using the AI chat again.");
            return CompletableFuture.completedFuture(null);
        }

        // Log user message
        if (plugin.getChatLogger() != null) {
            plugin.getChatLogger().log(player, message, isAdmin, false);
        }

        // Only one conversation per player is tracked; starting a new one cancels the old task and
        // completes its future without showing the cancelled message.
        if (activeConversations.containsKey(playerId)) {
            // If there's an existing conversation, cancel it to start a new one.
            cancelConversation(playerId, false);
        }

        // Clear any old completed conversation for this player
        lastCompletedConversations.remove(playerId);

        ActiveConversation conversation = new ActiveConversation(playerId, message);
        activeConversations.put(playerId, conversation);

        // Immediately show the user message and the thinking indicator
        if (displayPrompt) {
            interactiveMessageManager.sendUserMessage(player, message, conversation.getConversationId());
        }
        startThinkingAnimation(player, conversation.getConversationId());

        // Intercept player input before anonymization
        String modifiedInput = message;
        if (plugin.getPrivacyManager() == null || plugin.getPrivacyManager().canAddonAccess(player)) {
            modifiedInput = plugin.processPlayerInputInterceptors(player, message);
        }

        // A null from the input interceptors means an addon vetoed the request. The conversation
        // is removed here, before any async task exists, so nothing else has to clean it up.
        if (modifiedInput == null) { // Plugin cancelled the request
            stopThinkingAnimation(playerId);
            activeConversations.remove(playerId);
            return CompletableFuture.completedFuture(null);
        }

        // Anonymizing runs after the interceptors, so addons see the raw text. Only the AI request
        // uses the anonymized text; history and the AIChatEvent get the pre-anonymized input.
        final String finalAnonymizedInput = (plugin.getPrivacyManager() != null)
                ? plugin.getPrivacyManager().anonymize(modifiedInput, player)
                : modifiedInput;

        final String finalInputForHistory = modifiedInput; // The message to add to history

        // Runs off the main thread and blocks on get(). Chat replies are pushed back to the main
        // thread with runTask, while the maps touched here are concurrent, so they can be updated
        // from either thread.
        BukkitTask task = Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            String responseContent = null;
            boolean success = false;
            
            try {
                // Verify player is still online
                Player asyncPlayer = Bukkit.getPlayer(playerId);
                if (asyncPlayer == null) {
                    return; // Player disconnected
                }

                // Fetch response from plugin (this might throw)
                // Note: We use the anonymized input for the actual AI request
                responseContent = plugin.internalConversationAsk(finalAnonymizedInput, asyncPlayer, usePlayerOnly, useGlobalOnly, temperature, topP, topK, maxTokens, modelOverride, providerOverride, customSettings).get();
                // Stopped, or replaced by a newer question, meanwhile: this reply is no longer wanted.
                if (activeConversations.get(playerId) != conversation) {
                    return;
                }
                
                 // A reply counts as a failure when it is null, empty or begins with "Error:"; in
                 // that case the reply text itself is shown to the player in red.
                 if (responseContent != null && !responseContent.isEmpty() && !responseContent.startsWith("Error:")) {
                     success = true;
                 }

                // Process response
                if (success) {
                    String deanonymizedResponse = (plugin.getPrivacyManager() != null)
                            ? plugin.getPrivacyManager().deanonymize(responseContent, asyncPlayer)
                            : responseContent;

                    String modifiedResponse = deanonymizedResponse;
                    if (plugin.getPrivacyManager() == null || plugin.getPrivacyManager().canAddonAccess(asyncPlayer)) {
                        modifiedResponse = plugin.processAIResponseInterceptors(asyncPlayer, deanonymizedResponse);
                    }

                    if (modifiedResponse == null) {
                        return; // Response cancelled
                    }
                    responseContent = modifiedResponse;

                    // Trigger the AIChatEvent
                    AIChatEvent chatEvent = new AIChatEvent(asyncPlayer, finalInputForHistory, responseContent);
                    Bukkit.getPluginManager().callEvent(chatEvent);

                    if (chatEvent.isCancelled()) {
                        return;
                    }

                    responseContent = chatEvent.getResponse();
                    // The code filter applies only to the text sent to the player; history and the
                    // chat log keep the unfiltered event response.
                    String finalResponseForPlayer = plugin.filterCodeSnippets(responseContent, isAdmin);

                    // Add to history using the plugin's manager
                    plugin.getConversationManager().addMessage(playerId, new ConversationManager.Message(conversation.getConversationId(), "user", finalInputForHistory));
                    plugin.getConversationManager().addMessage(playerId, new ConversationManager.Message(conversation.getConversationId(), "assistant", responseContent));

                    // Log AI response
                    if (plugin.getChatLogger() != null) {
                        plugin.getChatLogger().log(asyncPlayer, responseContent, isAdmin, true);
                    }

                    // Must run before the finally block, because that block removes the active
                    // entry; if it ran later, completeConversation would find nothing and the
                    // reply would never be stored or shown.
                    completeConversation(playerId, finalResponseForPlayer);

                    // Update chat cooldown on successful response
                    if (plugin.isAiChatCooldownEnabled()) {
                        plugin.getAiChatCooldown().put(playerId, System.currentTimeMillis());
                    }
                } else {
                    // Handle failure
                    String errorMsg = (responseContent != null && !responseContent.isEmpty()) ? responseContent : "Failed to generate response.";
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        Player p = Bukkit.getPlayer(playerId);
                        if (p != null && !errorMsg.isEmpty()) {
                            p.sendMessage(ChatColor.RED + errorMsg);
                        }
                    });
                    cancelConversation(playerId, false); // Cancel if there was an error
                }
            } catch (Throwable t) {
                plugin.getLogger().log(Level.SEVERE, "Error in startConversation async task: " + t.getMessage(), t);
                // Only this conversation: a newer one that replaced it keeps running.
                if (activeConversations.get(playerId) == conversation) {
                    cancelConversation(playerId, false);
                }
            } finally {
                // Runs on every exit, including early returns for a disconnect, a vetoed response
                // or a cancelled event, so the indicator stops and the future is completed even
                // when nothing was sent.
                // Only this conversation's own entry: a stopped or replaced one must not end the newer one.
                if (activeConversations.remove(playerId, conversation)) {
                    stopThinkingAnimation(playerId);
                }
                // Ensure the future is completed
                if (!conversation.getCompletionFuture().isDone()) {
                    conversation.getCompletionFuture().complete(null);
                }
            }
        });

        // The task is attached only after scheduling. A cancel that arrives before this line sees
        // a null task and just completes the future, leaving the async work running.
        conversation.setTask(task);
        return conversation.getCompletionFuture();
    }

    /**
     * The [Regenerate] menu: with no mode it shows the modes as buttons; a mode asks the original
     * message again with its settings, and any other word (the Default button) as it was first asked.
     */
    public void regenerate(Player player, ActiveConversation last, String mode, boolean isAdmin) {
        // An earlier mode's instruction is taken off first, so instructions do not pile up.
        String message = last.getOriginalMessage().replaceFirst(" \\(Answer [^()]*\\)$", "");
        if (mode == null) {
            interactiveMessageManager.sendRegenerateMenu(player, last.getConversationId());
        } else if (mode.equals("details")) {
            startConversation(player, message + " (Answer in more detail.)", isAdmin, true, false, false, null, null, null, 4096, null, null, null);
        } else if (mode.equals("simple")) {
            startConversation(player, message + " (Answer simply and directly.)", isAdmin, true, false, false, 0.3f, null, null, null, null, null, null);
        } else if (mode.equals("creative")) {
            startConversation(player, message + " (Answer in a more imaginative way.)", isAdmin, true, false, false, 1.0f, null, null, null, null, null, null);
        } else if (mode.equals("concise")) {
            startConversation(player, message + " (Answer in one or two sentences.)", isAdmin, true, false, false, null, null, null, 1024, null, null, null);
        } else {
            startConversation(player, message, isAdmin);
        }
    }

    public void cancelConversation(UUID playerId, boolean force) {
        ActiveConversation conversation = activeConversations.remove(playerId);
        if (conversation != null) {
            stopThinkingAnimation(playerId);
            // Completes the future with null just like a success, so callers cannot tell a cancel
            // from a finished reply by the future alone.
            conversation.cancel();
            if (force) {
                // Display the cancelled message when forced
                Player player = Bukkit.getPlayer(playerId);
                if (player != null) {
                    interactiveMessageManager.sendCancelledMessage(player);
                }
            }
        }
    }

    public void completeConversation(UUID playerId, String finalResponse) {
        ActiveConversation conversation = activeConversations.remove(playerId);
        if (conversation != null) {
            // Store the completed conversation
            lastCompletedConversations.put(playerId, conversation);

            stopThinkingAnimation(playerId);

            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                String richResponse = MarkdownFormatter.format(finalResponse, plugin.getAiChatColor());
                Bukkit.getScheduler().runTask(plugin, () -> {
                    interactiveMessageManager.sendAiResponseMessage(player, richResponse, conversation.getConversationId(), conversation.getOriginalMessage());

                    // Check context usage after AI response
                    if (plugin.getContextManager() != null) {
                        plugin.getContextManager().checkAndDisplayContext(player);
                    }
                });
            }
            if (!conversation.getCompletionFuture().isDone()) {
                conversation.getCompletionFuture().complete(null);
            }
        }
    }

    private void startThinkingAnimation(Player player, UUID conversationId) {
        if (player == null) return;
        stopThinkingAnimation(player.getUniqueId());

        int[] frame = {0}; // Mutable counter for the animation frame

        // Starts with no delay and repeats every 20 ticks, passing frame 0, 1, 2… so the message
        // manager can animate. It stops itself when the player goes offline.
        BukkitTask thinkingTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Player p = Bukkit.getPlayer(player.getUniqueId());
            if (p == null) { // Check if player is still online
                stopThinkingAnimation(player.getUniqueId());
                return;
            }
            // Pass the conversation ID and the incrementing frame to the message manager
            interactiveMessageManager.sendThinkingMessage(p, conversationId, frame[0]++);
        }, 0L, 20L); // Run every 1 second

        thinkingTasks.put(player.getUniqueId(), thinkingTask);
    }

    /**
     * Clears the on-screen thinking message only when a task was actually running, so calling this
     * twice is harmless.
     */
    private void stopThinkingAnimation(UUID playerId) {
        BukkitTask thinkingTask = thinkingTasks.remove(playerId);
        if (thinkingTask != null) {
            thinkingTask.cancel();
            Player player = Bukkit.getPlayer(playerId);
            if (player != null) {
                // Clear the "thinking" message
                interactiveMessageManager.clearMessage(player);
            }
        }
    }

    public ActiveConversation getActiveConversation(UUID playerId) {
        return activeConversations.get(playerId);
    }

    public ActiveConversation getLastCompletedConversation(UUID playerId) {
        return lastCompletedConversations.get(playerId);
    }
}
