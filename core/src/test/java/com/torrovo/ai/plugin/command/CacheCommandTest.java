package com.torrovo.ai.plugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.ai.plugin.ConversationManager;
import com.torrovo.ai.plugin.ServerTestBase;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

class CacheCommandTest extends ServerTestBase {

    @Test
    void cacheClearEmptiesOnlyThePlayersSession() {
        server.run("join Alex");
        server.run("join Steve");
        UUID steve = Bukkit.getPlayer("Steve").getUniqueId(), alex = Bukkit.getPlayer("Alex").getUniqueId();
        plugin().getConversationManager().addMessage(steve, new ConversationManager.Message("user", "hello"));
        plugin().getConversationManager().addMessage(alex, new ConversationManager.Message("user", "hi"));

        assertEquals("[to Steve] Usage: /ai cache <clear|refresh>", server.run("/ai cache"));
        assertEquals("[to Steve] Your session has been cleared. A new session will begin with your next message.", server.run("/ai cache clear"));
        assertTrue(plugin().getConversationManager().getHistory(steve).isEmpty());
        assertEquals(1, plugin().getConversationManager().getHistory(alex).size());
    }
}
