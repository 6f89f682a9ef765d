/*
 * Holds the plugin's settings in memory, read from two Bukkit configurations: the main config
 * supplies the admin code, API keys, default models and key cooldowns, and the features config
 * supplies chat text, colours, command toggles and the chat cooldown. loadConfig must run before
 * any getter is used, because the fields are filled there and hold Java defaults until then. The
 * setters write through to the matching file and save it at once, so a later loadConfig reads the
 * same value back.
 */
package com.torrovo.ai.plugin.config;

import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.util.ConfigEncryptor;

import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    private final NSRAIPlugin plugin;
    /**
     * Built once in the constructor; loadConfig routes the admin code and the API keys through it,
     * both to rewrite the stored values and to read them back.
     */
    private ConfigEncryptor configEncryptor;
    /**
     * Holds the value read back through the encryptor, not the raw text stored under
     * admin-activation-code.
     */
    private String adminActivationCode;
    private String defaultGeminiModel, defaultClaudeModel, defaultOpenAIModel, defaultApiProvider;
    /**
     * Filled from api-keys only after any rewrite and save. getApiKeys hands out this list as-is,
     * so callers share it until the next loadConfig replaces it.
     */
    private List<String> apiKeys;
    private String aiChatColor, userChatColor, aiPrefix, userPrefix, adminAiPrefix;
    private String aiNotConfiguredMessage, apiErrorMessage, permissionDeniedMessage, noValidKeysMessage, allKeysRateLimitedMessage;
    /**
     * Stays null until a load finds a features config. After that it is a list with each entry
     * colorized, and it is empty when the key is absent.
     */
    private List<String> globalKeyFailMessage;
    private String systemPrompt;
    private boolean codeBlockerEnabled;
    /**
     * These two fields are set only inside the features branch. Without a features config they
     * stay false and 0 instead of taking the true and 50 fallbacks used there.
     */
    private boolean globalAutoSummaryEnabled;
    private int globalAutoSummaryLimit;
    private String codeBlockerMessage;
    private String knowledgeBaseColor;
    private boolean simpleKnowledgeYmlApprove;
    private boolean dataCommandEnabled;
    private boolean adminDisableCommandEnabled;
    private boolean versionCommandEnabled;
    private boolean addConfirmCommandEnabled;
    private boolean removeConfirmCommandEnabled;
    private boolean reloadCommandEnabled;
    private boolean memoryClearEnabled;
    private boolean memoryRefreshEnabled;
    private boolean cacheClearEnabled;
    private boolean cacheRefreshEnabled;
    private boolean aiChatCooldownEnabled;
    private long aiChatCooldownDuration;
    private long globalKeyCooldownDuration;
    private long playerKeyCooldownDuration;
    /**
     * guiColorScheme, adminGuiColorScheme and the three global toggles below are likewise assigned
     * only when a features config exists; otherwise they stay null or false.
     */
    private String guiColorScheme;
    private String adminGuiColorScheme;
    private boolean memoryEnabled;
    private boolean chatsEnabled;
    private boolean knowledgeEnabled;

    public ConfigManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.configEncryptor = new ConfigEncryptor(plugin);
    }

    /**
     * Can be called again to reload, since each run resets fields to hardcoded defaults before
     * overlaying file values. The exceptions are globalKeyFailMessage, the summary settings, the
     * colour schemes and the global toggles, which keep their previous values if the features
     * config is absent on a later run.
     */
    public void loadConfig() {
        FileConfiguration config = plugin.getConfig();
        FileConfiguration featuresConfig = plugin.getFeaturesConfig();

        // Records whether the admin code or the API keys were rewritten, so config.yml is saved at
        // most once per load.
        boolean changesMade = false;

        String currentAdminCode = config.getString("admin-activation-code");
        // A missing key and a blank value such as "  " are both treated as unset, and either one
        // gets a fresh code.
        if (currentAdminCode == null || currentAdminCode.isBlank()) {
            // Draws five independent digits from 0 to 9 and joins them; for example, 0,4,7,1,9
            // gives "04719". Because the result is a string, the leading zero is kept, and there
            // are 100000 possible codes.
            String newCode = new SecureRandom().ints(5, 0, 10)
                    .mapToObj(String::valueOf)
                    .collect(Collectors.joining());
            config.set("admin-activation-code", newCode);
            changesMade = true;
        }

        // Runs after generation, so a newly written plain code goes through the encryptor in the
        // same pass. A true result marks the file for saving.
        if (configEncryptor.encryptIfNecessary(config, "admin-activation-code")) {
            changesMade = true;
        }
        // Read back through the encryptor rather than with config.getString, so the field holds
        // the usable code whatever form is stored.
        this.adminActivationCode = configEncryptor.getDecryptedString(config, "admin-activation-code");

        if (configEncryptor.encryptStringListIfNecessary(config, "api-keys")) {
            changesMade = true;
        }

        // Saving before api-keys is read back means the file on disk already holds the rewritten
        // values. When nothing changed, nothing is written.
        if (changesMade) {
            plugin.saveConfig();
        }

        this.apiKeys = configEncryptor.getDecryptedStringList(config, "api-keys");

        // The model names and the provider come from config.yml, and the built-in fallbacks are
        // used only when a key is absent.
        this.defaultGeminiModel = config.getString("default-gemini-model", "gemini-2.5-flash");
        this.defaultClaudeModel = config.getString("default-claude-model", "claude-3-haiku-20240307");
        this.defaultOpenAIModel = config.getString("default-openai-model", "gpt-4o-mini");
        this.defaultApiProvider = config.getString("default-api-provider", "all");

        // Hardcoded defaults, used when the features config is missing or lacks a key. Chat
        // colours stay as raw & codes, while prefixes and messages are passed through colorize.
        this.aiChatColor = "&b";
        this.userChatColor = "&7";
        this.aiPrefix = plugin.colorize("&b[AI]");
        this.userPrefix = plugin.colorize("&7[You]");
        this.adminAiPrefix = plugin.colorize("&c[AI]");
        this.aiNotConfiguredMessage = plugin.colorize("&cThe AI chat is not configured correctly. Please contact the server owner.");
        this.apiErrorMessage = plugin.colorize("&cAPI Error: Could not get a response from the AI. Please try again later.");
        this.permissionDeniedMessage = plugin.colorize("&cI don't have permission to fulfill that request for you.");
        this.noValidKeysMessage = plugin.colorize("&cThere are no valid API keys available. Please contact the server owner.");
        this.allKeysRateLimitedMessage = plugin.colorize("&cAll API keys are currently rate-limited. Please try again later.");
        this.systemPrompt = "You are a helpful AI.";
        this.codeBlockerEnabled = true;
        this.codeBlockerMessage = plugin.colorize("&cThis is a game built for fun and answering, not for coding.");
        this.knowledgeBaseColor = "&a";
        this.simpleKnowledgeYmlApprove = false;
        this.dataCommandEnabled = true;
        this.adminDisableCommandEnabled = true;
        this.versionCommandEnabled = true;
        this.addConfirmCommandEnabled = true;
        this.removeConfirmCommandEnabled = true;
        this.reloadCommandEnabled = true;
        this.memoryClearEnabled = true;
        this.memoryRefreshEnabled = true;
        this.cacheClearEnabled = true;
        this.cacheRefreshEnabled = true;
        this.aiChatCooldownEnabled = false;
        this.aiChatCooldownDuration = 5000L;
        // The two key cooldowns are read from config.yml, not from the features config, so they
        // are set whether or not a features config exists; their fallbacks are 300000 and 60000.
        this.globalKeyCooldownDuration = config.getLong("global-key-cooldown-duration", 300000L);
        this.playerKeyCooldownDuration = config.getLong("player-key-cooldown-duration", 60000L);

        // Each lookup below passes the current field as its fallback, so a missing key leaves the
        // hardcoded default in place.
        if (featuresConfig != null) {
            this.aiChatCooldownEnabled = featuresConfig.getBoolean("chat-cooldown.enabled", this.aiChatCooldownEnabled);
            this.aiChatCooldownDuration = featuresConfig.getLong("chat-cooldown.duration", this.aiChatCooldownDuration);
            this.aiChatColor = featuresConfig.getString("chat-colors.ai", this.aiChatColor);
            this.userChatColor = featuresConfig.getString("chat-colors.user", this.userChatColor);
            this.aiPrefix = plugin.colorize(featuresConfig.getString("chat-prefixes.ai", this.aiPrefix));
            this.userPrefix = plugin.colorize(featuresConfig.getString("chat-prefixes.user", this.userPrefix));
            this.adminAiPrefix = plugin.colorize(featuresConfig.getString("chat-prefixes.admin-ai", this.adminAiPrefix));
            this.aiNotConfiguredMessage = plugin.colorize(featuresConfig.getString("messages.ai-not-configured", this.aiNotConfiguredMessage));
            this.apiErrorMessage = plugin.colorize(featuresConfig.getString("messages.api-error", this.apiErrorMessage));
            this.permissionDeniedMessage = plugin.colorize(featuresConfig.getString("messages.permission-denied", this.permissionDeniedMessage));
            this.noValidKeysMessage = plugin.colorize(featuresConfig.getString("messages.no-valid-keys", this.noValidKeysMessage));
            this.allKeysRateLimitedMessage = plugin.colorize(featuresConfig.getString("messages.all-keys-rate-limited", this.allKeysRateLimitedMessage));
            this.globalKeyFailMessage = featuresConfig.getStringList("messages.global-key-fail").stream().map(plugin::colorize).collect(Collectors.toList());
            this.systemPrompt = featuresConfig.getString("system-prompt", this.systemPrompt);
            this.codeBlockerEnabled = featuresConfig.getBoolean("code-blocker.enabled", this.codeBlockerEnabled);
            this.codeBlockerMessage = plugin.colorize(featuresConfig.getString("code-blocker.message", this.codeBlockerMessage));
            // Unlike the neighbouring lookups, these use literal fallbacks, true and 50, because
            // the fields get no earlier default.
            this.globalAutoSummaryEnabled = featuresConfig.getBoolean("auto-memory-refresh.enabled", true);
            this.globalAutoSummaryLimit = featuresConfig.getInt("auto-memory-refresh.limit", 50);
            this.knowledgeBaseColor = featuresConfig.getString("chat-colors.knowledge-base", this.knowledgeBaseColor);
            this.simpleKnowledgeYmlApprove = featuresConfig.getBoolean("simple-knowledge-yml-approve", this.simpleKnowledgeYmlApprove);
            this.dataCommandEnabled = featuresConfig.getBoolean("command-toggles.data", this.dataCommandEnabled);
            this.adminDisableCommandEnabled = featuresConfig.getBoolean("command-toggles.admin-disable", this.adminDisableCommandEnabled);
            this.versionCommandEnabled = featuresConfig.getBoolean("command-toggles.version", this.versionCommandEnabled);
            this.addConfirmCommandEnabled = featuresConfig.getBoolean("command-toggles.add-confirm", this.addConfirmCommandEnabled);
            this.removeConfirmCommandEnabled = featuresConfig.getBoolean("command-toggles.remove-confirm", this.removeConfirmCommandEnabled);
            this.reloadCommandEnabled = featuresConfig.getBoolean("command-toggles.reload", this.reloadCommandEnabled);
            this.memoryClearEnabled = featuresConfig.getBoolean("command-toggles.memory-clear", this.memoryClearEnabled);
            this.memoryRefreshEnabled = featuresConfig.getBoolean("command-toggles.memory-refresh", this.memoryRefreshEnabled);
            this.cacheClearEnabled = featuresConfig.getBoolean("command-toggles.cache-clear", this.cacheClearEnabled);
            this.guiColorScheme = featuresConfig.getString("gui-color-scheme", "&1");
            // Pet settings are reloaded on every load that has a features config, and only then,
            // before the global toggles are read.
            plugin.getPetSystem().loadSettings();
            this.memoryEnabled = featuresConfig.getBoolean("global-toggles.memory", true);
            this.chatsEnabled = featuresConfig.getBoolean("global-toggles.chats", true);
            this.knowledgeEnabled = featuresConfig.getBoolean("global-toggles.knowledge", true);
            this.adminGuiColorScheme = featuresConfig.getString("admin-gui-color-scheme", "&c");
            this.cacheRefreshEnabled = featuresConfig.getBoolean("command-toggles.cache-refresh", this.cacheRefreshEnabled);
        }
    }

    public String getAdminActivationCode() { return adminActivationCode; }
    public String getDefaultGeminiModel() { return defaultGeminiModel; }
    public String getDefaultClaudeModel() { return defaultClaudeModel; }
    public String getDefaultOpenAIModel() { return defaultOpenAIModel; }
    public String getDefaultApiProvider() { return defaultApiProvider; }
    public List<String> getApiKeys() { return apiKeys; }
    public String getAiChatColor() { return aiChatColor; }
    public String getUserChatColor() { return userChatColor; }
    public String getAiPrefix() { return aiPrefix; }
    public String getUserPrefix() { return userPrefix; }
    public String getAdminAiPrefix() { return adminAiPrefix; }
    public String getAiNotConfiguredMessage() { return aiNotConfiguredMessage; }
    public String getApiErrorMessage() { return apiErrorMessage; }
    public String getPermissionDeniedMessage() { return permissionDeniedMessage; }
    public String getNoValidKeysMessage() { return noValidKeysMessage; }
    public String getAllKeysRateLimitedMessage() { return allKeysRateLimitedMessage; }
    public List<String> getGlobalKeyFailMessage() { return globalKeyFailMessage; }
    public String getSystemPrompt() { return systemPrompt; }
    public boolean isCodeBlockerEnabled() { return codeBlockerEnabled; }
    public boolean isGlobalAutoSummaryEnabled() { return globalAutoSummaryEnabled; }
    public int getGlobalAutoSummaryLimit() { return globalAutoSummaryLimit; }
    public String getCodeBlockerMessage() { return codeBlockerMessage; }
    public String getKnowledgeBaseColor() { return knowledgeBaseColor; }
    public boolean isSimpleKnowledgeYmlApprove() { return simpleKnowledgeYmlApprove; }
    public boolean isDataCommandEnabled() { return dataCommandEnabled; }
    public boolean isAdminDisableCommandEnabled() { return adminDisableCommandEnabled; }
    public boolean isVersionCommandEnabled() { return versionCommandEnabled; }
    public boolean isAddConfirmCommandEnabled() { return addConfirmCommandEnabled; }
    public boolean isRemoveConfirmCommandEnabled() { return removeConfirmCommandEnabled; }
    public boolean isReloadCommandEnabled() { return reloadCommandEnabled; }
    public boolean isMemoryClearEnabled() { return memoryClearEnabled; }
    public boolean isMemoryRefreshEnabled() { return memoryRefreshEnabled; }
    public boolean isCacheClearEnabled() { return cacheClearEnabled; }
    public boolean isCacheRefreshEnabled() { return cacheRefreshEnabled; }
    public boolean isAiChatCooldownEnabled() { return aiChatCooldownEnabled; }
    public long getAiChatCooldownDuration() { return aiChatCooldownDuration; }
    public long getGlobalKeyCooldownDuration() { return globalKeyCooldownDuration; }
    public long getPlayerKeyCooldownDuration() { return playerKeyCooldownDuration; }
    public String getGuiColorScheme() { return guiColorScheme; }
    public String getAdminGuiColorScheme() { return adminGuiColorScheme; }
    public boolean isMemoryEnabled() { return memoryEnabled; }
    public boolean isChatsEnabled() { return chatsEnabled; }
    public boolean isKnowledgeEnabled() { return knowledgeEnabled; }
    public ConfigEncryptor getConfigEncryptor() { return configEncryptor; }

    /**
     * Each setter updates the field, writes the same path that loadConfig reads, and saves the
     * file immediately, so the change survives a reload. This relies on getFeaturesConfig
     * returning a configuration here.
     */
    public void setMemoryEnabled(boolean memoryEnabled) {
        this.memoryEnabled = memoryEnabled;
        plugin.getFeaturesConfig().set("global-toggles.memory", memoryEnabled);
        plugin.saveFeaturesConfig();
    }

    public void setChatsEnabled(boolean chatsEnabled) {
        this.chatsEnabled = chatsEnabled;
        plugin.getFeaturesConfig().set("global-toggles.chats", chatsEnabled);
        plugin.saveFeaturesConfig();
    }

    public void setKnowledgeEnabled(boolean knowledgeEnabled) {
        this.knowledgeEnabled = knowledgeEnabled;
        plugin.getFeaturesConfig().set("global-toggles.knowledge", knowledgeEnabled);
        plugin.saveFeaturesConfig();
    }

    public void setGuiColorScheme(String guiColorScheme) {
        this.guiColorScheme = guiColorScheme;
        plugin.getFeaturesConfig().set("gui-color-scheme", guiColorScheme);
        plugin.saveFeaturesConfig();
    }

    public void setAdminGuiColorScheme(String adminGuiColorScheme) {
        this.adminGuiColorScheme = adminGuiColorScheme;
        plugin.getFeaturesConfig().set("admin-gui-color-scheme", adminGuiColorScheme);
        plugin.saveFeaturesConfig();
    }

    /**
     * Unlike the other setters, this one writes to config.yml, the file that loadConfig reads
     * default-api-provider from.
     */
    public void setDefaultApiProvider(String provider) {
        this.defaultApiProvider = provider;
        plugin.getConfig().set("default-api-provider", provider);
        plugin.saveConfig();
    }
}
