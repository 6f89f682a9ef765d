package com.torrovo.ai.plugin.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrovo.ai.plugin.AiTestBase;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Which key answers "/ai <text>": the player's own keys first, the server's api-keys in order when fallback allows. */
class AiKeysTest extends AiTestBase {

    @Override
    protected List<String> globalKeys() {
        return List.of(LIMITED_KEY, GEMINI_KEY);
    }

    @Override
    protected String extraConfig() {
        return "global-key-cooldown-duration: 2000\nplayer-key-cooldown-duration: 2000\n";
    }

    /** The stand-in's keys from now on: the Claude and OpenAI keys and the limited key with this quota (-1: none). */
    private void limitedKeyQuota(int quota) throws Exception {
        Files.writeString(serverDir.resolve("ai-keys.txt"), String.join("\n", CLAUDE_KEY, OPENAI_KEY, LIMITED_KEY + " " + quota));
    }

    @Test
    void ownKeysFirstThenServerKeysInOrderSkippingAnOverloadedOneTillItsCooldownEnds() throws Exception {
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
        // Its cooldown over and the minute sweep past, it answers again (the Gemini key is gone from the stand-in now).
        limitedKeyQuota(-1);
        Thread.sleep(2000);
        server.run("tick 1200");
        server.run("/ai back");
        await("You said: back");

        // An unknown own key: ErrorLogger's 401 message, and with fallback off no server key is tried.
        server.run("/ai apikey");
        server.run("chat AIzaUnknownKey123");
        server.run("/ai four");
        await("Error 401: Invalid API Key.");
        await("Error: API Error: Could not get a response from the AI.");
        server.run("/ai four again");
        await("Error: There are no valid API keys available.");
        server.run("/ai apikey fallback global true");
        server.run("/ai five");
        await("[stand-in gemini-2.5-flash] You said: five");

        // A working own key answers before the server keys.
        server.run("/ai apikey");
        server.run("chat " + CLAUDE_KEY);
        server.run("/ai six");
        await("[stand-in claude-3-haiku-20240307] You said: six");

        // An own key's 429 holds it back for player-key-cooldown-duration; meanwhile every key is cooling down.
        limitedKeyQuota(0);
        server.run("join Alex op");
        server.run("/ai apikey");
        server.run("chat " + LIMITED_KEY);
        server.run("/ai seven");
        await("Error 429: Rate Limit Exceeded.");
        await("Error: API Error");
        server.run("/ai eight");
        await("Error: All API keys are currently rate-limited.");
        limitedKeyQuota(-1);
        Thread.sleep(2000);
        server.run("/ai nine");
        await("You said: nine");
    }
}
