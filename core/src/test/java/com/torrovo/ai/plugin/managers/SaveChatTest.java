package com.torrovo.ai.plugin.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

import com.torrovo.ai.plugin.AiTestBase;

import standin.server.StandInServer;

/**
 * Saved chats match names case-insensitively ("Trip", then "trip", adds a checkpoint). Checkpoints
 * are numbered per chat and are read back from disk after a restart or a folder rename.
 */
class SaveChatTest extends AiTestBase {

    @Test
    void saveListResumeDeleteCheckpointsSurviveRestart() throws Exception {
        server.run("join Steve op");
        // Saving needs an active conversation, so nothing can be saved before the first message.
        assertTrue(server.run("/ai chat save trip").contains("There is no active conversation to save."));
        server.run("/ai hello there");
        await("You said: hello there");
        assertTrue(server.run("/ai chat save Trip").contains("Current conversation saved as 'Trip'."));
        server.run("/ai second");
        await("You said: second");
        // The lowercase name reaches the chat first saved as "Trip", so this save becomes
        // checkpoint #2.
        assertTrue(server.run("/ai chat save trip").contains("saved as checkpoint #2 for chat 'trip'"));
        assertTrue(server.run("/ai chat list").contains("[to Steve] trip (2 checkpoints)"));
        assertTrue(server.run("/ai chat delete trip 1").contains("(checkpoint #1) deleted successfully."));

        // Checkpoints are read back from disk after a restart; the deleted one keeps its number.
        restart();
        server.run("join Steve op");
        assertTrue(server.run("/ai chat list").contains("[to Steve] trip (1 checkpoints)"));
        assertTrue(server.run("/ai chat resume trip 1").contains("Checkpoint #1 has been deleted."));
        String resumed = server.run("/ai chat resume trip");
        assertTrue(resumed.contains("(checkpoint #2) loaded successfully.") && resumed.contains("[You] second"), resumed);
        // Checkpoint #2 was saved after two exchanges, which show up as 4 history entries once
        // resumed.
        assertEquals(4, plugin().getConversationManager().getHistory(Bukkit.getPlayer("Steve").getUniqueId()).size());

        // Saved under an older name (the folder keeps it): still found after a restart.
        UUID uuid = Bukkit.getPlayer("Steve").getUniqueId();
        server.stop();
        Path folder = dataFolder().resolve("playerchathistory/Steve-" + uuid);
        Files.move(folder, folder.resolveSibling("Stevie-" + uuid));
        // The server is started directly, not through restart(), because the folder has to be
        // renamed between the stop and the start.
        server = StandInServer.start(serverDir);
        server.run("join Steve op");
        assertTrue(server.run("/ai chat resume trip").contains("(checkpoint #2) loaded successfully."));

        assertTrue(server.run("/ai chat delete trip").contains("(all checkpoints) deleted successfully."));
        assertTrue(server.run("/ai chat list").contains("You have no saved chats."));
    }
}
