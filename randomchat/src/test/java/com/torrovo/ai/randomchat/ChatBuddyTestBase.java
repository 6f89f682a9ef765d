package com.torrovo.ai.randomchat;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ai.AiProviderServer;
import standin.server.StandInServer;

/**
 * Starts the core and ChatBuddy in the stand-in server beside the AI stand-in, with the core's server key and the
 * ChatBuddy config of {@link #CHATBUDDY_CONFIG}, in a fresh server folder for each test.
 */
abstract class ChatBuddyTestBase {

    @TempDir
    Path serverDir;
    StandInServer server;
    AiProviderServer ai;

    /**
     * ChatBuddy's config.yml, deterministic: chance 0 (100 with "enchantment"), no cooldown, a reply every third
     * message, and an inactivity reply on every timer run (each 1200 ticks).
     */
    static final String CHATBUDDY_CONFIG = "base-chance: 0\nkeyword-boosts:\n  enchantment: 100\ncooldown-seconds: 0\n"
            + "messages-until-reply: 3\ninactivity:\n  enabled: true\n  minutes: 0\n  chance: 100\n";

    @BeforeEach
    void startServer() throws Exception {
        Path keys = serverDir.resolve("ai-keys.txt");
        Files.writeString(keys, "AIzaTestGeminiKey\n");
        ai = AiProviderServer.start(0, keys);
        String url = "http://127.0.0.1:" + ai.port();
        Path core = Files.createDirectories(serverDir.resolve("plugins/NSR-AI"));
        Files.writeString(core.resolve("config.yml"), "api-base-urls:\n  gemini: " + url + "\n  claude: " + url
                + "\n  openai: " + url + "\napi-keys:\n- AIzaTestGeminiKey\n");
        Path buddy = Files.createDirectories(serverDir.resolve("plugins/ChatBuddy"));
        Files.writeString(buddy.resolve("config.yml"), CHATBUDDY_CONFIG);
        // Started only after both config files exist, so the plugins load them.
        server = StandInServer.start(serverDir);
    }

    @AfterEach
    void stopServer() {
        // Either field is still null when setup failed before it was set.
        if (server != null) server.stop();
        if (ai != null) ai.stop();
    }

    /** Waits for a later output line that contains the text and returns it. */
    String await(String text) {
        // Quoted so the brackets in the expected text match literally.
        String line = server.awaitLine(Pattern.quote(text), 10_000);
        assertNotNull(line, "no output line with: " + text + "\n" + String.join("\n", server.output()));
        return line;
    }

    /** How many output lines so far contain the text. */
    long count(String text) {
        return server.output().stream().filter(l -> l.contains(text)).count();
    }
}
