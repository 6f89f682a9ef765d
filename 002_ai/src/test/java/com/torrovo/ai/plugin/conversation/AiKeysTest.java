package com.torrovo.ai.plugin.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrovo.ai.plugin.AiTestBase;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Which key answers "/ai <text>": the player's own keys first, the server's api-keys in order when fallback allows. */
class AiKeysTest extends AiTestBase {

    @Override
    protected List<String> globalKeys() {
        return List.of(LIMITED_KEY, GEMINI_KEY);
    }

    @Test
    void ownKeysFirstThenServerKeysInOrderSkippingAnOverloadedOne() {
        server.run("join Steve op");
        // The limited key answers once; its 429 then marks it overloaded and the next key answers, now and after.
        server.run("/ai one");
        await("You said: one");
        server.run("/ai two");
        await("Global API key ***dKey is now rate-limited");
        await("You said: two");
        server.run("/ai three");
        await("You said: three");
        assertEquals(1, server.output().stream().filter(l -> l.contains("rate-limited")).count());

        // An unknown own key: ErrorLogger's 401 message, and with fallback off no server key is tried.
        server.run("/ai apikey");
        server.run("chat AIzaUnknownKey123");
        server.run("/ai four");
        await("Error 401: Invalid API Key.");
        await("Error: API Error: Could not get a response from the AI.");
        server.run("/ai apikey fallback global true");
        server.run("/ai five");
        await("[stand-in gemini-2.5-flash] You said: five");

        // A working own key answers before the server keys.
        server.run("/ai apikey");
        server.run("chat " + CLAUDE_KEY);
        server.run("/ai six");
        await("[stand-in claude-3-haiku-20240307] You said: six");
    }
}
