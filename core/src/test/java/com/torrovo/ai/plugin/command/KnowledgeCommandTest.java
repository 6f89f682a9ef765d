package com.torrovo.ai.plugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.ai.plugin.ServerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class KnowledgeCommandTest extends ServerTestBase {

    private static final String DENIED = "I don't have permission to fulfill that request for you.";

    @Override
    protected void beforeStart() throws Exception {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("knowledge.json"),
                "{\"version\": \"1.0.0\", \"knowledge\": {\"spawn\": \"At 0 64 0\", \"shop/where to buy\": \"Near spawn\"}}");
    }

    @Test
    void dataAllAndRemoveWithConfirmationNeedAdminModeAndTheRightCode() throws Exception {
        server.run("join Alex");
        server.run("join Steve op");
        assertEquals("[to Steve] " + DENIED, server.run("/ai data all"));
        assertEquals("[to Steve] " + DENIED, server.run("/ai remove spawn"));
        server.run("/ai admin " + plugin().getAdminActivationCode());
        String all = server.run("/ai data all");
        assertTrue(all.startsWith("[to Steve] --- All Knowledge Base Entries ---\n[to Steve] Heading: spawn\n[to Steve] Content: At 0 64 0"), all);

        String asked = server.run("/ai remove spawn");
        String code = asked.replaceAll("(?s).*/ai confirm (\\d{6}).*", "$1");
        assertTrue(code.matches("\\d{6}"), asked);
        // Neither a wrong code nor the right code from another player removes anything.
        assertEquals("[to Steve] Invalid or expired confirmation code.", server.run("/ai confirm 000000"));
        server.run("as Alex");
        assertEquals("[to Alex] Invalid or expired confirmation code.", server.run("/ai confirm " + code));
        server.run("as Steve");
        assertEquals("[to Steve] Knowledge entry removed successfully!\n[to Steve] Removed content: At 0 64 0", server.run("/ai confirm " + code));
        assertEquals("[to Steve] Invalid or expired confirmation code.", server.run("/ai confirm " + code));

        // The file is rewritten off the main thread.
        Path knowledge = dataFolder().resolve("knowledge.json");
        String json = "";
        for (int i = 0; i < 200 && (json.contains("\"spawn\"") || !json.contains("\"shop/where to buy\": \"Near spawn\"")); i++) {
            Thread.sleep(25);
            json = Files.readString(knowledge);
        }
        assertTrue(!json.contains("\"spawn\"") && json.contains("\"shop/where to buy\": \"Near spawn\""), json);

        code = server.run("/ai remove spawn").replaceAll("(?s).*/ai confirm (\\d{6}).*", "$1");
        assertEquals("[to Steve] Knowledge entry not found.", server.run("/ai confirm " + code));

        // With remove-confirm off the entry goes at once.
        plugin().getFeaturesConfig().set("command-toggles.remove-confirm", false);
        plugin().saveFeaturesConfig();
        server.run("/ai reload f");
        assertEquals("[to Steve] Knowledge entry removed successfully!\n[to Steve] Removed content: Near spawn", server.run("/ai remove shop/where to buy"));
    }
}
