package com.torrovo.ai.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server (global) keys from config "api-keys", already decrypted by ConfigManager. The key
 * objects carry their status between calls; they are rebuilt only when the configured list
 * changes, and a key that stays in the list keeps its object and status.
 */
public class ApiKeyManager {

    private static final Pattern ERROR_CODE = Pattern.compile("\\b([45]\\d{2})\\b");

    private final NSRAIPlugin plugin;
    private List<String> loadedKeyStrings = new ArrayList<>();
    private List<ApiKey> apiKeys = new ArrayList<>();

    public ApiKeyManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns the current list object; it is replaced, never changed, when the config changes.
     */
    public synchronized Collection<ApiKey> getApiKeys() {
        List<String> configured = plugin.getApiKeys();
        if (configured == null) configured = new ArrayList<>();
        if (!configured.equals(loadedKeyStrings)) {
            List<ApiKey> keys = new ArrayList<>();
            for (String keyString : configured) {
                if (keyString == null || keyString.trim().isEmpty()) continue;
                ApiKey existing = apiKeys.stream().filter(k -> k.getKey().equals(keyString.trim())).findFirst().orElse(null);
                keys.add(existing != null ? existing : new ApiKey(keyString.trim()));
            }
            apiKeys = keys;
            loadedKeyStrings = new ArrayList<>(configured);
        }
        return apiKeys;
    }

    /**
     * The first HTTP error status (4xx or 5xx) named in the message, or "Unknown" when there is none.
     */
    public String extractErrorCode(String errorMessage) {
        Matcher matcher = ERROR_CODE.matcher(errorMessage != null ? errorMessage : "");
        return matcher.find() ? matcher.group(1) : "Unknown";
    }

    public static class ApiKey {

        public enum KeyStatus {
            ACTIVE, INACTIVE, INVALID, OVERLOADED, LIMIT_REACHED
        }

        public enum Type {
            GEMINI, CLAUDE, OPENAI;

            /**
             * Case-insensitive; null for anything that is not one of the three names.
             */
            public static Type fromString(String name) {
                for (Type type : values()) {
                    if (type.name().equalsIgnoreCase(name)) return type;
                }
                return null;
            }
        }

        private final String key;
        private Type type;
        private String model;
        private KeyStatus status = KeyStatus.ACTIVE;
        private int fallbackCount;

        /**
         * The type follows the key's prefix until setType says otherwise; an unknown prefix leaves
         * it null.
         */
        public ApiKey(String key) {
            this.key = key;
            if (key.startsWith("AIza")) {
                this.type = Type.GEMINI;
            } else if (key.startsWith("sk-ant-")) {
                this.type = Type.CLAUDE;
            } else if (key.startsWith("sk-")) {
                this.type = Type.OPENAI;
            }
        }

        public String getKey() { return key; }
        public Type getType() { return type; }
        public void setType(Type type) { this.type = type; }
        /** Null means the provider's default model. */
        public String getModel() { return model; }
        public void setModel(String model) { this.model = model; }
        public KeyStatus getStatus() { return status; }
        public void setStatus(KeyStatus status) { this.status = status; }
        public void incrementFallbackCount() { fallbackCount++; }
    }
}
