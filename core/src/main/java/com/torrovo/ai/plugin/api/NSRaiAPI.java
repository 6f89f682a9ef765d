package com.torrovo.ai.plugin.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Facade that addons receive in IAddon.onEnable. It exposes the plugin's configuration, logger and
 * chat formatting settings, on and off switches for single commands and features, and every
 * manager interface in this package. It also offers AI operations such as conversation handling,
 * summarizing sessions, knowledge editing and pet replies. An addon needs only this one object to
 * reach the pet, key, knowledge, chat and addon subsystems.
 */
public interface NSRaiAPI {
    FileConfiguration getConfig();
    Logger getLogger();
    Plugin getPlugin();
    String colorize(String message);
    String getPermissionDeniedMessage();
    String getKnowledgeBaseColor();
    boolean isSimpleKnowledgeYmlApprove();
    /**
     * One boolean for each command or maintenance action, telling whether it is turned on.
     */
    boolean isDataCommandEnabled();
    boolean isAdminDisableCommandEnabled();
    boolean isVersionCommandEnabled();
    boolean isAddConfirmCommandEnabled();
    boolean isRemoveConfirmCommandEnabled();
    boolean isReloadCommandEnabled();
    boolean isMemoryClearEnabled();
    boolean isMemoryRefreshEnabled();
    boolean isCacheClearEnabled();
    boolean isCacheRefreshEnabled();
    String getAdminActivationCode();
    /**
     * Maps a player's UUID to that player's admin-mode flag.
     */
    Map<UUID, Boolean> getAdminModePlayers();
    String getGuiColorScheme();
    String getAdminGuiColorScheme();
    /**
     * Feature toggles, whose matching setters come further down next to saveFeaturesConfig.
     */
    boolean isPetsEnabled();
    boolean isMemoryEnabled();
    boolean isChatsEnabled();
    boolean isKnowledgeEnabled();
    List<String> getApiKeys();
    String getAiNotConfiguredMessage();
    String getDefaultApiProvider();
    String getUserPrefix();
    String getUserChatColor();
    String getAdminAiPrefix();
    String getAiPrefix();
    String getAiChatColor();
    IAddonManager getAddonManager();
    IChatHistoryManager getChatHistoryManager();
    IUpdateChecker getUpdateChecker();
    IKnowledgeManager getKnowledgeManager();
    IPetManager getPetManager();
    IReservedNicknameManager getReservedNicknameManager();
    IConfirmationManager getConfirmationManager();
    IPlayerApiKeyManager getPlayerApiKeyManager();
    IPrivacyManager getPrivacyManager();
    IApiKeyManager getApiKeyManager();
    IConversationManager getConversationManager();
    IBugFixManager getBugFixManager();
    void reloadFeaturesConfig();
    void reloadNSR_AIPlugin();
    void reloadKnowledgeBase();
    /**
     * The caller passes in both the key and its provider type, for example one obtained from
     * IApiKeyManager.getNextAvailableKey.
     */
    void handleAIConversation(Player player, String message, boolean isAdmin, String apiKey, String apiType);
    String generateAIHeading(String userPrefix, String userChatColor, String message);
    String getCorrectedContent(String message);
    void addKnowledgeEntry(String key, String value, String color);
    String removeKnowledgeEntry(String key);
    Map<String, String> getKnowledgeBase();
    void setGuiColorScheme(String colorScheme);
    void setPetsEnabled(boolean enabled);
    void setMemoryEnabled(boolean enabled);
    void setChatsEnabled(boolean enabled);
    void setKnowledgeEnabled(boolean enabled);
    void setAdminGuiColorScheme(String scheme);
    void saveFeaturesConfig();
    boolean isAiEnabled(Player player);
    void setAiEnabled(Player player, boolean enabled);
    /**
     * Reading history into a summary can throw IOException, as can readSummaryFromFile and
     * getPetAIResponse.
     */
    String getSummary(List<IMessage> conversationHistory) throws IOException;
    void saveLatestSummary(Player player, String summary, String date);
    void archiveOldSummary(Player player);
    void reloadPlayerSession(Player player);
    void summarizeAndClearSession(Player player);
    void summarizeAndRefreshSession(Player player);
    String readSummaryFromFile(Player player) throws IOException;
    void processMemoryCommand(Player player, String command);
    void processAndAddKnowledgeEntry(Player player, String key, String value);
    String getSummaryStatus(Player player);
    /**
     * Produces a reply spoken as the given pet to the player's message.
     */
    String getPetAIResponse(IPet pet, Player player, String message) throws IOException;
    void clearPlayerChat(Player player);
    String refineResponse(String disagreement, String originalResponse);
}
