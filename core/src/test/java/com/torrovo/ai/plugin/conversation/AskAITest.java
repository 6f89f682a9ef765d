package com.torrovo.ai.plugin.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrovo.ai.api.NSRaiAPI;
import com.torrovo.ai.plugin.AiTestBase;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** NSRaiAPI.askAI with the provider, model and keys ChatBuddy's api-* settings choose; the addons' tests ask with defaults. */
class AskAITest extends AiTestBase {

    @Override
    protected List<String> globalKeys() {
        return List.of(GEMINI_KEY, CLAUDE_KEY);
    }

    private static String ask(com.torrovo.ai.api.AskAI request) throws Exception {
        return request.execute().get(10, TimeUnit.SECONDS);
    }

    @Test
    void askAiUsesTheChosenProviderModelAndKeys() throws Exception {
        assertEquals("[stand-in gemini-test] You said: hi (history: 1)", ask(NSRaiAPI.askAI("hi").setModel("gemini-test")));
        assertEquals("[stand-in claude-3-haiku-20240307] You said: hi (history: 1)", ask(NSRaiAPI.askAI("hi").setProvider("claude")));

        server.run("join Steve op");
        Player steve = Bukkit.getPlayer("Steve");
        // Own keys only: none yet, so no key to try at all; then the own OpenAI key, while useGlobalApiKey keeps to the server's.
        assertEquals("Error: " + plugin().getConfigManager().getAiNotConfiguredMessage(), ask(NSRaiAPI.askAI("x").usePlayerApiKey(steve)));
        server.run("/ai apikey");
        server.run("chat " + OPENAI_KEY);
        assertEquals("[stand-in gpt-4o-mini] You said: x (history: 1)", ask(NSRaiAPI.askAI("x").usePlayerApiKey(steve)));
        assertEquals("[stand-in gemini-2.5-flash] You said: x (history: 1)", ask(NSRaiAPI.askAI("x").setPlayerContext(steve).useGlobalApiKey()));
    }
}
