package com.torrovo.ai.plugin.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torrovo.ai.plugin.AiTestBase;

class PetReplyTest extends AiTestBase {

    @Override
    protected List<String> globalKeys() {
        return List.of(LIMITED_KEY);
    }

    @Override
    protected String extraConfig() {
        return "global-key-cooldown-duration: 1000\nplayer-key-cooldown-duration: 1000\n";
    }

    @Test
    void mentioningThePetInChatGetsItsReplyFromTheModel() {
        for (String line : new String[] {"join Steve op", "spawn WOLF Rex", "tame Rex", "/ai pet tame"}) server.run(line);
        // Without a nickname the pet does not talk and the line stays public.
        assertEquals("[to Steve] Your pet, Rex, needs a nickname before you can talk to it. Use /ai pet nickname <nickname>\n[all] <Steve> hi Rex",
                server.run("chat hi Rex"));
        server.run("/ai pet nickname Rexy");
        // The line goes to the pet only, not to public chat.
        assertEquals("[to Steve] <Steve>: hi Rexy how was your day", server.run("chat hi Rexy how was your day"));
        await("[to Steve] <Rexy>: Woof");
        await("Owner: hi Rexy how was your day");
    }

    @Test
    void petsAndSummariesTryARateLimitedKeyAgainOnceItsCooldownHasRunOut() throws Exception {
        for (String line : new String[] {"join Steve op", "spawn WOLF Rex", "tame Rex", "/ai pet tame", "/ai pet nickname Rexy", "chat Rexy one"}) {
            server.run(line);
        }
        await("Owner: Rexy one");
        server.run("chat Rexy two");
        await("(No API key available)");
        limitedKeyQuota(-1);
        server.run("chat Rexy three");
        await("Owner: Rexy three");
        // The same with the player's own key (fallback off), for the pet and for /ai memory clear.
        server.run("/ai apikey");
        server.run("chat " + LIMITED_KEY);
        server.run("/ai hello");
        await("You said: hello");
        limitedKeyQuota(3);
        server.run("chat Rexy four");
        await("(Personal API key failed)");
        limitedKeyQuota(-1);
        server.run("chat Rexy five");
        await("Owner: Rexy five");
        limitedKeyQuota(4);
        server.run("/ai memory clear");
        await("Player API key");
        limitedKeyQuota(-1);
        server.run("/ai memory clear");
        await("Your conversation has been summarized");
    }

    /** The stand-in's limited key gets this quota (-1: none), and its cooldown is left to run out. */
    private void limitedKeyQuota(int quota) throws Exception {
        Files.writeString(serverDir.resolve("ai-keys.txt"), LIMITED_KEY + " " + quota);
        Thread.sleep(1000);
    }
}
