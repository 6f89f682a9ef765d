package com.torrovo.ai.randomchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** ChatBuddy in chat: registration with the core, replies through the model, game-event reactions, reload. */
class ChatReplyTest extends ChatBuddyTestBase {

    @Test
    void registersWithCore() {
        server.run("join Steve op");
        assertTrue(server.run("/aia plugin").contains("- ChatBuddy [CONNECTED]"));
        String details = server.run("/aia plugin ChatBuddy");
        assertTrue(details.contains("Addon Name: ChatBuddy") && details.contains("Author: Quillcraft"), details);
        assertTrue(server.run("/aia chatbuddy reload").contains("ChatBuddy configuration reloaded successfully!"));
    }

    /** A mention forces a reply (chance 0) and keeps the line out of public chat; failures are not broadcast. */
    @Test
    void mentionForcesReplyWithIssueLinkAndErrorsStaySilent() throws Exception {
        server.run("join Steve op");
        // A mention is kept out of public chat, so no "<Steve>" line is echoed.
        assertFalse(server.run("chat hello ChatBuddy how are you").contains("<Steve>"));
        await("[all] [AI] [stand-in gemini-2.5-flash] You said: SYSTEM ROLE:");
        await("[all] Steve: hello ChatBuddy how are you");
        // Every [TYPE:ISSUE] of the reply became a link to the issue page.
        assertTrue(server.run("click 1").contains("OPEN_URL https://code.example/QuillcraftStudio/ChatBuddy/issues/new/choose"));

        Files.writeString(serverDir.resolve("ai-keys.txt"), "");
        server.run("chat buddy are you there");
        assertNull(server.awaitLine("[AI] Error", 3000), String.join("\n", server.output()));
    }

    /** A fuzzy keyword boost lifts chance 0 to 100; otherwise only every third message gets a reply. */
    @Test
    void keywordBoostAndEveryThirdMessage() {
        server.run("join Steve op");
        // Misspelt on purpose: the fuzzy match still finds the "enchantment" boost.
        assertTrue(server.run("chat need enchantmnt help").contains("[all] <Steve> need enchantmnt help"));
        await("[all] Steve: need enchantmnt help");
        server.run("chat plain one");
        server.run("chat plain two");
        await("[all] Steve: plain two");
        // A reply to "plain one" itself would add a second line containing it.
        assertEquals(1, count("[all] Steve: plain one"), String.join("\n", server.output()));
    }

    @Test
    void reactsToJoinsDeathsAndAdvancements() {
        server.run("join Steve op");
        server.run("join Alex");
        // Advancing 200 ticks lets the join reaction run, with both joins in one line.
        server.run("tick 200");
        await("ACTION: Steve, Alex just joined the server.");
        // A rejoin within two minutes is not welcomed again.
        server.run("quit Alex");
        server.run("join Alex");
        server.run("join Bob");
        server.run("tick 200");
        await("ACTION: Bob just joined the server.");

        server.run("as Steve");
        server.run("die");
        await("ACTION: Steve died");
        server.run("advancement recipes/misc/stick");
        server.run("advancement story/mine_stone");
        await("ACTION: Player Steve completed achievement: story/mine_stone.");
        // The recipe advancement sets off no reaction.
        assertEquals(0, count("recipes/misc/stick."));
    }

    /** Reload needs chatbuddy.admin, applies the file and restarts the inactivity timer. */
    @Test
    void reloadNeedsAdminAndInactivityTimerSpeaks() throws Exception {
        server.run("join Alex");
        // Alex joined without op, so he lacks chatbuddy.admin.
        assertTrue(server.run("/chatbuddy reload").contains("You don't have permission."));
        server.run("join Steve op");
        // The new prefix shows the reload read the file: the timer reply then starts with "[Buddy]
        // ".
        Files.writeString(serverDir.resolve("plugins/ChatBuddy/config.yml"), CHATBUDDY_CONFIG + "broadcast-prefix: '[Buddy] '\n");
        assertTrue(server.run("/chatbuddy reload").contains("ChatBuddy config reloaded!"));
        // One timer run; inactivity minutes 0 and chance 100 make it speak every time.
        server.run("tick 1200");
        await("[all] [Buddy] [stand-in");
        await("The chat has been inactive. Start a natural conversation.");
    }
}
