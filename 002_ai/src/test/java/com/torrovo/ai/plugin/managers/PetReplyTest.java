package com.torrovo.ai.plugin.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.torrovo.ai.plugin.AiTestBase;

class PetReplyTest extends AiTestBase {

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
}
