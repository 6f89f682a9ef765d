package com.torrovo.ai.plugin;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;

import standin.ai.AiProviderServer;

/**
 * Starts the AI provider stand-in beside the server and points the core's config.yml at it, with
 * the given server keys. Keys the stand-in accepts: {@link #GEMINI_KEY}, {@link #CLAUDE_KEY},
 * {@link #OPENAI_KEY}, and {@link #LIMITED_KEY} (one request, then 429).
 */
public abstract class AiTestBase extends ServerTestBase {

    protected static final String GEMINI_KEY = "AIzaTestGeminiKey";
    protected static final String CLAUDE_KEY = "sk-ant-TestClaudeKey";
    protected static final String OPENAI_KEY = "sk-TestOpenAIKey";
    protected static final String LIMITED_KEY = "AIzaTestLimitedKey";

    protected AiProviderServer ai;

    /** The server keys written to config.yml's api-keys before start. */
    protected List<String> globalKeys() {
        return List.of(GEMINI_KEY);
    }

    /** Extra config.yml lines written before start. */
    protected String extraConfig() {
        return "";
    }

    @Override
    protected void beforeStart() throws Exception {
        Path keys = serverDir.resolve("ai-keys.txt");
        Files.writeString(keys, String.join("\n", GEMINI_KEY, CLAUDE_KEY, OPENAI_KEY, LIMITED_KEY + " 1"));
        ai = AiProviderServer.start(0, keys);
        String url = "http://127.0.0.1:" + ai.port();
        StringBuilder config = new StringBuilder("api-base-urls:\n");
        for (String provider : List.of("gemini", "claude", "openai")) config.append("  ").append(provider).append(": ").append(url).append('\n');
        config.append("api-keys:\n");
        for (String key : globalKeys()) config.append("- ").append(key).append('\n');
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), config + extraConfig());
    }

    @AfterEach
    void stopAi() {
        if (ai != null) ai.stop();
    }
}
