package com.torrovo.ai.addon.advancedstats;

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
 * Starts NSR-AI and Advanced Player Stats in the stand-in server, in a fresh folder per test, beside the AI stand-in.
 * The core's one server key, {@link #KEY}, gets one answer from the stand-in, then 429.
 */
abstract class ApsTestBase {

    static final String KEY = "AIzaTestLimitedKey";
    /** A key the stand-in answers with the last line of the prompt, so a tag the player writes comes back. */
    static final String ECHO_KEY = "AIzaTestEchoKey";

    @TempDir
    Path serverDir;
    StandInServer server;
    AiProviderServer ai;

    @BeforeEach
    void start() throws Exception {
        Path keys = serverDir.resolve("ai-keys.txt");
        Files.writeString(keys, KEY + " 1\n" + ECHO_KEY + " -1 0 echo\n");
        ai = AiProviderServer.start(0, keys);
        String url = "http://127.0.0.1:" + ai.port();
        Path core = Files.createDirectories(serverDir.resolve("plugins/NSR-AI"));
        Files.writeString(core.resolve("config.yml"), "api-base-urls:\n  gemini: " + url + "\n  claude: " + url + "\n  openai: " + url
                + "\napi-keys:\n- " + KEY + "\n");
        server = StandInServer.start(serverDir);
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
        if (ai != null) ai.stop();
    }

    Path dataFolder() {
        return serverDir.resolve("plugins/Advanced-Player-Stats");
    }

    /** Runs the console lines in order and returns everything they printed. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /** Waits for a later output line that contains the text and returns it. */
    String await(String text) {
        String line = server.awaitLine(Pattern.quote(text), 10_000);
        assertNotNull(line, "no output line with: " + text + "\n" + String.join("\n", server.output()));
        return line;
    }
}
