package com.torrovo.ai.plugin;

import com.torrovo.ai.api.AIAddon;
import com.torrovo.ai.lib.gson.Gson;
import com.torrovo.ai.lib.gson.JsonArray;
import com.torrovo.ai.lib.gson.JsonElement;
import com.torrovo.ai.lib.gson.JsonObject;
import com.torrovo.ai.lib.gson.JsonParser;
import com.torrovo.ai.plugin.addons.AddonManager;
import com.torrovo.ai.plugin.command.AIACommandExecutor;
import com.torrovo.ai.plugin.command.CommandManager;
import com.torrovo.ai.plugin.command.HelpCommand;
import com.torrovo.ai.plugin.config.ConfigManager;
import com.torrovo.ai.plugin.config.ConfigUpdater;
import com.torrovo.ai.plugin.conversation.ActiveConversation;
import com.torrovo.ai.plugin.conversation.ActiveConversationManager;
import com.torrovo.ai.plugin.managers.BugFixManager;
import com.torrovo.ai.plugin.managers.ContextManager;
import com.torrovo.ai.plugin.managers.InteractiveMessageManager;
import com.torrovo.ai.plugin.managers.KnowledgeManager;
import com.torrovo.ai.plugin.managers.MemoryManager;
import com.torrovo.ai.plugin.managers.OverloadedKeyManager;
import com.torrovo.ai.plugin.managers.PlayerApiKeyManager;
import com.torrovo.ai.plugin.managers.PlayerSecurityManager;
import com.torrovo.ai.plugin.managers.PlayerSettingsManager;
import com.torrovo.ai.plugin.managers.PrivacyManager;
import com.torrovo.ai.plugin.managers.SaveChatManager;
import com.torrovo.ai.plugin.managers.SecurityManager;
import com.torrovo.ai.plugin.managers.ShopManager;
import com.torrovo.ai.plugin.managers.UpdateChecker;
import com.torrovo.ai.plugin.pet.Pet;
import com.torrovo.ai.plugin.pet.PetListener;
import com.torrovo.ai.plugin.pet.PetManager;
import com.torrovo.ai.plugin.pet.ReservedNicknameManager;
import com.torrovo.ai.plugin.util.ChatLogger;
import com.torrovo.ai.plugin.util.ConfirmationManager;
import com.torrovo.ai.plugin.util.SecurityUtil;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The NSR-AI plugin: creates and wires every manager, holds the settings the other classes read,
 * and makes the AI calls.
 */
public class NSRAIPlugin extends JavaPlugin implements Listener {

    /** ChatLogger's file names: chat-dd-MM-yyyy-N.log; group 1 the date, group 2 the session number. */
    public static final Pattern LOG_FILE_PATTERN = Pattern.compile("^chat-(\\d{2}-\\d{2}-\\d{4})(?:-(\\d+))?\\.log$");
    public static final DateTimeFormatter LOG_FILE_DATE_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /** ChatLogger's lines: "[yyyy-MM-dd HH:mm:ss] message"; group 1 the message without colour codes. */
    public static final Pattern LOG_MESSAGE_PATTERN = Pattern.compile("^\\[\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\] (?:§.)*(.*)$");

    private final Map<UUID, Boolean> adminModePlayers = new ConcurrentHashMap<>();
    private final Map<UUID, Long> aiChatCooldown = new ConcurrentHashMap<>();
    private final Map<String, AIAddon> registeredPluginIntegrations = new ConcurrentHashMap<>();

    private File featuresFile;
    private FileConfiguration featuresConfig;

    private SecurityUtil securityUtil;
    private PlayerSecurityManager playerSecurityManager;
    private ConfigManager configManager;
    private ChatLogger chatLogger;
    private PrivacyManager privacyManager;
    private ConversationManager conversationManager;
    private ApiKeyManager apiKeyManager;
    private PlayerApiKeyManager playerApiKeyManager;
    private OverloadedKeyManager overloadedKeyManager;
    private ErrorLogger errorLogger;
    private PetSystem petSystem;
    private PetManager petManager;
    private ReservedNicknameManager reservedNicknameManager;
    private ConfirmationManager confirmationManager;
    private KnowledgeManager knowledgeManager;
    private MemoryManager memoryManager;
    private ShopManager shopManager;
    private SaveChatManager saveChatManager;
    private PlayerSettingsManager playerSettingsManager;
    private com.torrovo.ai.plugin.managers.AddonManager addonFeatureManager;
    private AddonManager addonManager;
    private ActiveConversationManager activeConversationManager;
    private HelpCommand helpCommand;
    private SecurityManager securityManager;
    private BugFixManager bugFixManager;
    private UpdateChecker updateChecker;
    private ContextManager contextManager;

    @Override
    public void onEnable() {
        // SecurityUtil first: ConfigManager's encryptor needs the server master key.
        securityUtil = new SecurityUtil(this);
        playerSecurityManager = new PlayerSecurityManager(this);
        new ConfigUpdater(this).updateConfigs();
        reloadConfig();
        featuresFile = new File(getDataFolder(), "features.yml");
        featuresConfig = YamlConfiguration.loadConfiguration(featuresFile);
        petSystem = new PetSystem(this);
        configManager = new ConfigManager(this);
        configManager.loadConfig();

        conversationManager = new ConversationManager();
        playerApiKeyManager = new PlayerApiKeyManager(this);
        apiKeyManager = new ApiKeyManager(this);
        overloadedKeyManager = new OverloadedKeyManager(this, configManager.getGlobalKeyCooldownDuration(), configManager.getPlayerKeyCooldownDuration());
        errorLogger = new ErrorLogger(this);
        chatLogger = new ChatLogger(this);
        privacyManager = new PrivacyManager(this);
        confirmationManager = new ConfirmationManager(this);
        knowledgeManager = new KnowledgeManager(this);
        knowledgeManager.migrateYmlToJson(null);
        memoryManager = new MemoryManager(this);
        shopManager = new ShopManager(this);
        saveChatManager = new SaveChatManager(this);
        saveChatManager.loadAllSavedChats();
        playerSettingsManager = new PlayerSettingsManager(this);
        reservedNicknameManager = new ReservedNicknameManager(this);
        petManager = new PetManager(this);
        petManager.loadAllPets();
        securityManager = new SecurityManager(this);
        bugFixManager = new BugFixManager(this);
        bugFixManager.initialize();
        updateChecker = new UpdateChecker(this);
        getServer().getScheduler().runTaskAsynchronously(this, updateChecker::checkForUpdates);
        contextManager = new ContextManager(this);
        addonFeatureManager = new com.torrovo.ai.plugin.managers.AddonManager(this);
        addonManager = new AddonManager(this);
        addonManager.loadAddons();
        activeConversationManager = new ActiveConversationManager(this, new InteractiveMessageManager(this));
        helpCommand = new HelpCommand(this);

        CommandManager commandManager = new CommandManager(this);
        getCommand("ai").setExecutor(commandManager);
        getCommand("ai").setTabCompleter(commandManager);
        AIACommandExecutor aiaCommandExecutor = new AIACommandExecutor(this, addonManager);
        getCommand("aia").setExecutor(aiaCommandExecutor);
        getCommand("aia").setTabCompleter(aiaCommandExecutor);

        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new PetListener(this, petManager), this);
        // Histories idle for 30 minutes are dropped; checked every 5 minutes.
        getServer().getScheduler().runTaskTimerAsynchronously(this,
                () -> conversationManager.cleanupInactiveConversations(30 * 60 * 1000L), 6000L, 6000L);
        getLogger().info("NSR-AI enabled.");
    }

    @Override
    public void onDisable() {
        // Plugins are disabled before the players are kicked, so their data is saved here.
        if (petManager != null) Bukkit.getOnlinePlayers().forEach(this::unloadPlayer);
        if (addonManager != null) addonManager.unloadAddons();
        if (knowledgeManager != null) knowledgeManager.saveOnDisable();
        if (chatLogger != null) chatLogger.flush();
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        petManager.loadPetsForPlayer(player);
        playerSettingsManager.loadPlayerSettings(player);
        playerApiKeyManager.loadPlayerKeys(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        unloadPlayer(event.getPlayer());
    }

    private void unloadPlayer(Player player) {
        petManager.unloadPetsForPlayer(player);
        playerSettingsManager.unloadPlayerSettings(player);
        playerApiKeyManager.unloadPlayerKeys(player);
        chatLogger.recordPlayerQuit(player.getUniqueId());
    }

    /** The hidden commands behind InteractiveMessageManager's [Stop] and [Regenerate] buttons. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) return true;
        if (command.getName().equalsIgnoreCase("nsr-ai-hidden-cancel")) {
            // [Stop] carries its conversation's id; an old button stops nothing.
            ActiveConversation open = activeConversationManager.getActiveConversation(player.getUniqueId());
            if (open != null && args.length > 0 && open.getConversationId().toString().equals(args[0])) {
                activeConversationManager.cancelConversation(player.getUniqueId(), true);
            }
        } else if (command.getName().equalsIgnoreCase("nsr-ai-hidden-regenerate")) {
            ActiveConversation last = activeConversationManager.getLastCompletedConversation(player.getUniqueId());
            if (last != null && args.length > 0 && last.getConversationId().toString().equals(args[0])) {
                activeConversationManager.regenerate(player, last, args.length > 1 ? args[1] : null, adminModePlayers.getOrDefault(player.getUniqueId(), false));
            } else {
                player.sendMessage(ChatColor.RED + "That response can no longer be regenerated.");
            }
        }
        return true;
    }

    public String colorize(String message) {
        return message == null ? null : ChatColor.translateAlternateColorCodes('&', message);
    }

    // --- Configuration ---

    public FileConfiguration getFeaturesConfig() { return featuresConfig; }

    public void saveFeaturesConfig() {
        try {
            featuresConfig.save(featuresFile);
        } catch (IOException e) {
            getLogger().severe("Could not save features.yml: " + e.getMessage());
        }
    }

    public void reloadFeaturesConfig() {
        featuresConfig = YamlConfiguration.loadConfiguration(featuresFile);
        configManager.loadConfig();
        helpCommand.invalidateCache();
    }

    public void loadConfig() { configManager.loadConfig(); }

    public void reloadNSR_AIPlugin() {
        reloadConfig();
        reloadFeaturesConfig();
        reloadKnowledgeBase();
    }

    public void reloadKnowledgeBase() { knowledgeManager.loadKnowledgeBase(); }

    public ConfigManager getConfigManager() { return configManager; }
    public String getAdminActivationCode() { return configManager.getAdminActivationCode(); }
    public List<String> getApiKeys() { return configManager.getApiKeys(); }
    public String getDefaultApiProvider() { return configManager.getDefaultApiProvider(); }
    public String getAiChatColor() { return configManager.getAiChatColor(); }
    public String getUserChatColor() { return configManager.getUserChatColor(); }
    public String getAiPrefix() { return configManager.getAiPrefix(); }
    public String getUserPrefix() { return configManager.getUserPrefix(); }
    public String getPermissionDeniedMessage() { return configManager.getPermissionDeniedMessage(); }
    public String getKnowledgeBaseColor() { return configManager.getKnowledgeBaseColor(); }
    public boolean isSimpleKnowledgeYmlApprove() { return configManager.isSimpleKnowledgeYmlApprove(); }
    public boolean isDataCommandEnabled() { return configManager.isDataCommandEnabled(); }
    public boolean isAdminDisableCommandEnabled() { return configManager.isAdminDisableCommandEnabled(); }
    public boolean isVersionCommandEnabled() { return configManager.isVersionCommandEnabled(); }
    public boolean isAddConfirmCommandEnabled() { return configManager.isAddConfirmCommandEnabled(); }
    public boolean isRemoveConfirmCommandEnabled() { return configManager.isRemoveConfirmCommandEnabled(); }
    public boolean isReloadCommandEnabled() { return configManager.isReloadCommandEnabled(); }
    public boolean isMemoryClearEnabled() { return configManager.isMemoryClearEnabled(); }
    public boolean isMemoryRefreshEnabled() { return configManager.isMemoryRefreshEnabled(); }
    public boolean isCacheClearEnabled() { return configManager.isCacheClearEnabled(); }
    public boolean isCacheRefreshEnabled() { return configManager.isCacheRefreshEnabled(); }
    public boolean isAiChatCooldownEnabled() { return configManager.isAiChatCooldownEnabled(); }
    public long getAiChatCooldownDuration() { return configManager.getAiChatCooldownDuration(); }

    // --- Managers and state ---

    public Map<UUID, Boolean> getAdminModePlayers() { return adminModePlayers; }
    public Map<UUID, Long> getAiChatCooldown() { return aiChatCooldown; }
    public Map<String, AIAddon> getRegisteredPluginIntegrations() { return registeredPluginIntegrations; }
    public Set<String> getRegisteredPlugins() { return registeredPluginIntegrations.keySet(); }
    public SecurityUtil getSecurityUtil() { return securityUtil; }
    public PlayerSecurityManager getPlayerSecurityManager() { return playerSecurityManager; }
    public ChatLogger getChatLogger() { return chatLogger; }
    public PrivacyManager getPrivacyManager() { return privacyManager; }
    public ConversationManager getConversationManager() { return conversationManager; }
    public ApiKeyManager getApiKeyManager() { return apiKeyManager; }
    public PlayerApiKeyManager getPlayerApiKeyManager() { return playerApiKeyManager; }
    public OverloadedKeyManager getOverloadedKeyManager() { return overloadedKeyManager; }
    public PetSystem getPetSystem() { return petSystem; }
    public PetManager getPetManager() { return petManager; }
    public ReservedNicknameManager getReservedNicknameManager() { return reservedNicknameManager; }
    public ConfirmationManager getConfirmationManager() { return confirmationManager; }
    public KnowledgeManager getKnowledgeManager() { return knowledgeManager; }
    public SaveChatManager getSaveChatManager() { return saveChatManager; }
    public PlayerSettingsManager getPlayerSettingsManager() { return playerSettingsManager; }
    public AddonManager getAddonManager() { return addonManager; }
    public HelpCommand getHelpCommand() { return helpCommand; }
    public SecurityManager getSecurityManager() { return securityManager; }
    public BugFixManager getBugFixManager() { return bugFixManager; }
    public UpdateChecker getUpdateChecker() { return updateChecker; }
    public ContextManager getContextManager() { return contextManager; }

    // --- Knowledge and memory forwards ---

    public String generateAIHeading(String originalContent, String aiResponse, String keyword) {
        return knowledgeManager.generateAIHeading(originalContent, aiResponse, keyword);
    }

    public void addKnowledgeEntry(String keyword, String aiGeneratedHeading, String aiResponse) {
        knowledgeManager.addKnowledgeEntry(keyword, aiGeneratedHeading, aiResponse);
    }

    public String removeKnowledgeEntry(String key) { return knowledgeManager.removeKnowledge(key); }

    public void processAndAddKnowledgeEntry(Player player, String keyword, String messageContent) {
        knowledgeManager.processAndAddKnowledgeEntry(player, keyword, messageContent);
    }

    public void summarizeAndClearSession(Player player) { memoryManager.summarizeAndClearSession(player); }

    public void summarizeAndRefreshSession(Player player) { memoryManager.processMemoryCommand(player, "refresh"); }

    public void reloadPlayerSession(Player player) { memoryManager.reloadPlayerSession(player); }

    public String getPetAIResponse(Pet pet, Player owner, Player interactingPlayer, String message) throws IOException {
        return petSystem.getPetAIResponse(pet, owner, interactingPlayer, message);
    }

    public void handlePlayerApiError(Player player, PlayerApiKeyManager.ApiKey key, IOException e) {
        errorLogger.handlePlayerApiError(player, key, e);
    }

    public void logGlobalApiError(ApiKeyManager.ApiKey key, IOException e) { errorLogger.logGlobalApiError(key, e); }

    // --- AI calls ---

    /** Addons register no interceptors yet, so the text passes unchanged. */
    public String processPlayerInputInterceptors(Player player, String message) { return message; }

    public String processAIResponseInterceptors(Player player, String response) { return response; }

    /** The chat path: a shop price or an addon feature answers first, else the model is asked. */
    public void handleAIConversation(Player player, String message, boolean isAdmin, String apiKey, String apiType) {
        String shopAnswer = shopManager.handleShopQuery(message);
        if (shopAnswer != null) {
            player.sendMessage(colorize(getAiPrefix() + " " + getAiChatColor() + shopAnswer));
            return;
        }
        if (addonFeatureManager.checkForAddonCommand(player, message)) return;
        activeConversationManager.startConversation(player, message, isAdmin);
    }

    public String getDefaultModelForProvider(ApiKeyManager.ApiKey.Type type) {
        return switch (type) {
            case GEMINI -> configManager.getDefaultGeminiModel();
            case CLAUDE -> configManager.getDefaultClaudeModel();
            case OPENAI -> configManager.getDefaultOpenAIModel();
        };
    }

    /** Outside admin mode, fenced code in a reply is replaced by the code-blocker message. */
    public String filterCodeSnippets(String response, boolean isAdmin) {
        if (isAdmin || !configManager.isCodeBlockerEnabled() || response == null) return response;
        return response.replaceAll("(?s)```.*?```", configManager.getCodeBlockerMessage());
    }

    /** /ai data: the best knowledge entries go to the model with the question; without a reply they are shown as found. */
    public void handleKnowledgeBasedConversation(Player player, String message) {
        boolean isAdmin = adminModePlayers.getOrDefault(player.getUniqueId(), false);
        // The core-question extraction and the answer are both model calls, so none of this runs on the main thread.
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            String coreQuestion = knowledgeManager.extractCoreQuestion(message);
            Map<String, String> results = knowledgeManager.searchKnowledge(coreQuestion, isAdmin);
            String prompt = knowledgeManager.buildKnowledgeContext(message, results, coreQuestion);
            Answer answer = askWithKeys(player, false, false, null, key -> callAppropriateApi(player, prompt, key, false));
            if (answer.text() == null) {
                knowledgeManager.displayOfflineResults(player, results, answer.keyTried());
                return;
            }
            String reply = filterCodeSnippets(answer.text(), isAdmin);
            getServer().getScheduler().runTask(this, () -> player.sendMessage(colorize(getAiPrefix() + " " + getKnowledgeBaseColor() + reply)));
        });
    }

    /** KnowledgeManager's headings and entries: server keys only; null when no key answered. Blocks the calling thread. */
    public String internalSimpleAsk(String prompt, int maxTokens) {
        return askWithKeys(null, false, true, null, key -> callAppropriateApi(null, prompt, key, null, null, null, maxTokens, null, true)).text();
    }

    /**
     * The chat request: the system prompt, the stored memory summary, the player's recent history and the input. A
     * failure completes with an "Error: " text, which ActiveConversationManager shows in red instead of a reply.
     */
    public CompletableFuture<String> internalConversationAsk(String input, Player player, boolean usePlayerOnly, boolean useGlobalOnly,
                                                             Float temperature, Float topP, Integer topK, Integer maxTokens,
                                                             String modelOverride, String providerOverride, Map<String, Object> customSettings) {
        // Callers block on get() in their own async task or chain on the future, so the calls run on the common pool.
        return CompletableFuture.supplyAsync(() -> {
            List<ConversationManager.Message> messages = new ArrayList<>();
            if (player != null) {
                try {
                    String summary = configManager.isMemoryEnabled() ? memoryManager.readSummaryFromFile(player) : null;
                    if (summary != null && !summary.isEmpty()) {
                        messages.add(new ConversationManager.Message("system", "Previous conversation summary: " + privacyManager.anonymize(summary, player)));
                    }
                } catch (IOException e) {
                    getLogger().warning("Could not read the memory summary of " + player.getName() + ": " + e.getMessage());
                }
                // conversation-history-length counts exchanges (a user and an AI message each, as reloadPlayerSession
                // reads them); the player's max context caps them too, at four characters a token as ConversationManager counts.
                List<ConversationManager.Message> history = new ArrayList<>(conversationManager.getHistory(player.getUniqueId()));
                int maxMessages = getFeaturesConfig().getInt("conversation-history-length", 10) * 2;
                int tokensLeft = playerSettingsManager.getPlayerMaxContext(player) - input.length() / 4;
                int start = history.size();
                while (start > 0 && history.size() - start < maxMessages) {
                    tokensLeft -= history.get(start - 1).getContent().length() / 4;
                    if (tokensLeft < 0) break;
                    start--;
                }
                // History is kept in clear; for an opted-in player it goes out anonymised, like the input.
                history.subList(start, history.size()).forEach(m -> messages.add(new ConversationManager.Message(m.getRole(), privacyManager.anonymize(m.getContent(), player))));
            }
            messages.add(new ConversationManager.Message("user", input));
            Answer answer = askWithKeys(player, usePlayerOnly, useGlobalOnly, providerOverride, key -> callApi(key,
                    modelOverride != null ? modelOverride : key.getModel(), configManager.getSystemPrompt(), messages,
                    temperature, topP, topK, maxTokens, customSettings));
            return answer.text() != null ? answer.text() : "Error: " + answer.failure();
        });
    }

    public String callAppropriateApi(Player player, String prompt, ApiKeyManager.ApiKey key, boolean isSystemRequest) throws IOException {
        return callAppropriateApi(player, prompt, key, null, null, null, null, null, isSystemRequest);
    }

    /** A system request (summary, pet persona, knowledge prompts) carries its own instructions, so it gets no system prompt. */
    public String callAppropriateApi(Player player, String prompt, ApiKeyManager.ApiKey key, Float temperature, Float topP, Integer topK,
                                     Integer maxTokens, Map<String, Object> customSettings, boolean isSystemRequest) throws IOException {
        return callApi(key, key.getModel(), isSystemRequest ? null : configManager.getSystemPrompt(),
                List.of(new ConversationManager.Message("user", prompt)), temperature, topP, topK, maxTokens, customSettings);
    }

    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
    private static final Gson GSON = new Gson();

    private interface KeyCall {
        String call(ApiKeyManager.ApiKey key) throws IOException;
    }

    /** The reply, or null when no key answered; keyTried tells "every key failed" from "no key to try", failure tells the player. */
    private record Answer(String text, boolean keyTried, String failure) {}

    /**
     * PetSystem.getPetAIResponse's key order: the player's USING key, then their ACTIVE keys, then the server keys when
     * the player has none or has fallback on. A provider override filters all keys, default-api-provider the server keys.
     */
    private Answer askWithKeys(Player player, boolean usePlayerOnly, boolean useGlobalOnly, String providerOverride, KeyCall call) {
        boolean tried = false;
        int keys = 0, cooling = 0;
        ApiKeyManager.ApiKey.Type wanted = ApiKeyManager.ApiKey.Type.fromString(providerOverride);
        boolean playerHasKeys = player != null && playerApiKeyManager.hasApiKeys(player.getUniqueId());
        if (playerHasKeys && !useGlobalOnly) {
            List<PlayerApiKeyManager.ApiKey> playerKeys = new ArrayList<>(playerApiKeyManager.getAllKeys(player));
            playerKeys.sort(Comparator.comparing(k -> k.getStatus() != PlayerApiKeyManager.ApiKey.KeyStatus.USING));
            for (PlayerApiKeyManager.ApiKey pKey : playerKeys) {
                if (wanted != null && !pKey.getProvider().name().equals(wanted.name())) continue;
                keys++;
                // isOverloaded sets a key whose cooldown has run out back to ACTIVE; one still cooling down stays OVERLOADED.
                if (pKey.getStatus() == PlayerApiKeyManager.ApiKey.KeyStatus.OVERLOADED && overloadedKeyManager.isOverloaded(pKey)) cooling++;
                if (pKey.getStatus() != PlayerApiKeyManager.ApiKey.KeyStatus.USING && pKey.getStatus() != PlayerApiKeyManager.ApiKey.KeyStatus.ACTIVE) continue;
                tried = true;
                try {
                    pKey.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.USING);
                    ApiKeyManager.ApiKey tempKey = new ApiKeyManager.ApiKey(pKey.getApiKey());
                    tempKey.setType(ApiKeyManager.ApiKey.Type.fromString(pKey.getProvider().name()));
                    tempKey.setModel(pKey.getModel());
                    String reply = call.call(tempKey);
                    pKey.incrementUsageCount();
                    return new Answer(reply, true, null);
                } catch (IOException e) {
                    pKey.incrementFallbackCount();
                    handlePlayerApiError(player, pKey, e);
                }
            }
        }
        if (!usePlayerOnly && (useGlobalOnly || !playerHasKeys || playerApiKeyManager.isFallbackEnabled(player.getUniqueId()))) {
            // "all" (or any non-provider name) names no type, so every server key stays in.
            ApiKeyManager.ApiKey.Type globalType = providerOverride != null ? wanted : ApiKeyManager.ApiKey.Type.fromString(getDefaultApiProvider());
            for (ApiKeyManager.ApiKey gKey : new ArrayList<>(apiKeyManager.getApiKeys())) {
                if (globalType != null && gKey.getType() != globalType) continue;
                keys++;
                if (gKey.getStatus() == ApiKeyManager.ApiKey.KeyStatus.OVERLOADED && overloadedKeyManager.isOverloaded(gKey)) cooling++;
                if (gKey.getStatus() != ApiKeyManager.ApiKey.KeyStatus.ACTIVE) continue;
                tried = true;
                try {
                    return new Answer(call.call(gKey), true, null);
                } catch (IOException e) {
                    gKey.incrementFallbackCount();
                    logGlobalApiError(gKey, e);
                }
            }
        }
        // No key to try: none (of the provider asked for) at all, all cooling down, or none usable (invalid or inactive).
        return new Answer(null, tried, tried ? configManager.getApiErrorMessage() : keys == 0 ? configManager.getAiNotConfiguredMessage()
                : cooling == keys ? configManager.getAllKeysRateLimitedMessage() : configManager.getNoValidKeysMessage());
    }

    /**
     * One request in the key's provider format, to the base URL in config api-base-urls. A non-2xx answer throws
     * "HTTP <status> from <TYPE>: <provider's error message>", the text ErrorLogger and extractErrorCode read.
     */
    private String callApi(ApiKeyManager.ApiKey key, String model, String systemPrompt, List<ConversationManager.Message> messages,
                           Float temperature, Float topP, Integer topK, Integer maxTokens, Map<String, Object> customSettings) throws IOException {
        ApiKeyManager.ApiKey.Type type = key.getType();
        if (type == null) throw new IOException("Unknown API key type: not a Gemini (AIza...), Claude (sk-ant-...) or OpenAI (sk-...) key");
        if (model == null || model.isEmpty()) model = getDefaultModelForProvider(type);
        // Gemini and Claude take the system text apart from the turns, so "system" history entries (summaries) join it.
        StringBuilder system = new StringBuilder(systemPrompt != null ? systemPrompt : "");
        JsonArray turns = new JsonArray();
        for (ConversationManager.Message message : messages) {
            if (message.getRole().equals("system")) {
                system.append(system.length() > 0 ? "\n\n" : "").append(message.getContent());
                continue;
            }
            JsonObject turn = new JsonObject();
            boolean assistant = message.getRole().equals("assistant");
            if (type == ApiKeyManager.ApiKey.Type.GEMINI) {
                turn.addProperty("role", assistant ? "model" : "user");
                turn.add("parts", textParts(message.getContent()));
            } else {
                turn.addProperty("role", assistant ? "assistant" : "user");
                turn.addProperty("content", message.getContent());
            }
            turns.add(turn);
        }

        String base = getConfig().getString("api-base-urls." + type.name().toLowerCase()).replaceAll("/+$", "");
        JsonObject body = new JsonObject();
        HttpRequest.Builder request = HttpRequest.newBuilder().timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json");
        switch (type) {
            case GEMINI -> {
                request.uri(URI.create(base + "/v1beta/models/" + URLEncoder.encode(model, StandardCharsets.UTF_8)
                        + ":generateContent?key=" + URLEncoder.encode(key.getKey(), StandardCharsets.UTF_8)));
                if (system.length() > 0) {
                    JsonObject instruction = new JsonObject();
                    instruction.add("parts", textParts(system.toString()));
                    body.add("systemInstruction", instruction);
                }
                body.add("contents", turns);
                JsonObject generation = new JsonObject();
                put(generation, "temperature", temperature);
                put(generation, "topP", topP);
                put(generation, "topK", topK);
                put(generation, "maxOutputTokens", maxTokens);
                body.add("generationConfig", generation);
            }
            case CLAUDE -> {
                request.uri(URI.create(base + "/v1/messages")).header("x-api-key", key.getKey()).header("anthropic-version", "2023-06-01");
                body.addProperty("model", model);
                // Claude requires max_tokens.
                body.addProperty("max_tokens", maxTokens != null ? maxTokens : 1024);
                if (system.length() > 0) body.addProperty("system", system.toString());
                body.add("messages", turns);
                put(body, "temperature", temperature);
                put(body, "top_p", topP);
                put(body, "top_k", topK);
            }
            case OPENAI -> {
                request.uri(URI.create(base + "/v1/chat/completions")).header("Authorization", "Bearer " + key.getKey());
                body.addProperty("model", model);
                JsonArray all = new JsonArray();
                if (system.length() > 0) {
                    JsonObject systemTurn = new JsonObject();
                    systemTurn.addProperty("role", "system");
                    systemTurn.addProperty("content", system.toString());
                    all.add(systemTurn);
                }
                all.addAll(turns);
                body.add("messages", all);
                put(body, "max_tokens", maxTokens);
                put(body, "temperature", temperature);
                put(body, "top_p", topP);
            }
        }
        if (customSettings != null) customSettings.forEach((name, value) -> put(body, name, value));

        HttpResponse<String> response;
        try {
            response = HTTP.send(request.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        } catch (HttpTimeoutException e) {
            // ErrorLogger knows a timeout by its type or the word "timeout"; HttpClient's own says "timed out".
            throw new SocketTimeoutException(type + " request timeout: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(type + " request interrupted", e);
        }
        if (response.statusCode() / 100 != 2) {
            String detail;
            try {
                detail = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonObject("error").get("message").getAsString();
            } catch (RuntimeException e) {
                detail = response.body();
            }
            throw new IOException("HTTP " + response.statusCode() + " from " + type + ": " + detail);
        }
        try {
            JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
            return switch (type) {
                case GEMINI -> joinText(json.getAsJsonArray("candidates").get(0).getAsJsonObject().getAsJsonObject("content").getAsJsonArray("parts"));
                case CLAUDE -> joinText(json.getAsJsonArray("content"));
                case OPENAI -> json.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
            };
        } catch (RuntimeException e) {
            // A blocked or empty answer has no text where the format puts it.
            throw new IOException(type + " reply has no text", e);
        }
    }

    private static JsonArray textParts(String text) {
        JsonObject part = new JsonObject();
        part.addProperty("text", text);
        JsonArray parts = new JsonArray();
        parts.add(part);
        return parts;
    }

    /** Gemini parts and Claude content blocks: the text of each block that has one. */
    private static String joinText(JsonArray blocks) {
        StringBuilder text = new StringBuilder();
        for (JsonElement block : blocks) {
            if (block.getAsJsonObject().has("text")) text.append(block.getAsJsonObject().get("text").getAsString());
        }
        return text.toString();
    }

    /** Unset settings stay out of the body: providers reject a null where they expect a number. */
    private static void put(JsonObject object, String name, Object value) {
        if (value != null) object.add(name, GSON.toJsonTree(value));
    }
}
