package com.torrovo.ai.plugin.managers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.torrovo.ai.plugin.AiTestBase;

class KnowledgeAiTest extends AiTestBase {

    @Test
    void dataAnswersThroughTheModelAndOfflineWhenTheKeyFails() throws Exception {
        server.run("join Steve op");
        server.run("/ai data what is nsr-ai");
        // The stand-in quotes the prompt: the knowledge entries went to the model with the question.
        await("You said: Based on the following information");
        await("- nsr-ai");

        // The key becomes unknown to the provider (401): the entries found are shown as they are.
        Files.writeString(serverDir.resolve("ai-keys.txt"), CLAUDE_KEY);
        server.run("/ai data what is nsr-ai");
        await("Searching locally...");
        await("--- Information Found ---");
        await("[System] nsr-ai");
    }

    @Test
    void addPreviewsThenConfirmsByCodeOrYesOrAddsAtOnce() throws Exception {
        server.run("join Steve op");
        assertTrue(server.run("/ai add spawn, It is at 0 64 0").contains("I don't have permission"));
        server.run("/ai admin " + plugin().getAdminActivationCode());

        server.run("/ai add spawn, It is at 0 64 0");
        await("--- Knowledge Entry Preview ---");
        String code = await("/ai confirm ").replaceAll(".*/ai confirm ", "");
        assertTrue(server.run("/ai confirm 1" + code).contains("Invalid or expired confirmation code."));
        assertTrue(server.run("/ai confirm " + code).contains("Knowledge entry added successfully!"));

        // simple-knowledge-yml-approve: "yes" confirms the pending add.
        plugin().getFeaturesConfig().set("simple-knowledge-yml-approve", true);
        plugin().saveFeaturesConfig();
        server.run("/ai reload f");
        server.run("/ai add home, It is at 5 70 5");
        await("/ai confirm yes");
        assertTrue(server.run("/ai confirm yes").contains("Knowledge entry added successfully!"));

        // Confirmation off: added at once under an AI heading.
        plugin().getFeaturesConfig().set("command-toggles.add-confirm", false);
        plugin().saveFeaturesConfig();
        server.run("/ai reload f");
        assertTrue(server.run("/ai add shop, It is at 9 9 9").contains("Knowledge entry added successfully!"));

        server.stop();
        String json = Files.readString(dataFolder().resolve("knowledge.json"));
        assertTrue(json.contains("\"spawn/") && json.contains("\"home/") && json.contains("\"shop/[stand-in"), json);
    }
}
