package com.torrovo.ai.plugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.torrovo.ai.plugin.ApiKeyManager.ApiKey;
import com.torrovo.ai.plugin.ServerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReloadCommandTest extends ServerTestBase {

    @Override
    protected void beforeStart() throws Exception {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), "api-keys:\n- AIzaPlainGeminiKey\n- sk-PlainOpenAIKey\n");
    }

    private void edit(String file, String from, String to) throws Exception {
        Path path = dataFolder().resolve(file);
        String text = Files.readString(path);
        assertTrue(text.contains(from), text);
        Files.writeString(path, text.replace(from, to));
    }

    /** Waits until an async save has written the whole file with the text in it. */
    private void awaitSaved(Path file, String text) throws Exception {
        for (int i = 0; i < 400; i++) {
            String json = Files.readString(file);
            try {
                if (json.contains(text) && JsonParser.parseString(json).isJsonObject()) return;
            } catch (JsonParseException partlyWritten) {
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not saved: " + file);
    }

    @Test
    void reloadTakesChangesMadeOnDisk() throws Exception {
        server.run("join Steve op");
        assertEquals("[to Steve] I don't have permission to fulfill that request for you.", server.run("/ai reload f"));
        server.run("/ai admin " + plugin().getAdminActivationCode());

        edit("features.yml", "  version: true", "  version: false");
        assertTrue(server.run("/ai version").contains("NSR-AI Plugin Version"));
        assertEquals("[to Steve] NSR-AI features configuration reloaded.", server.run("/ai reload f"));
        assertEquals("[to Steve] This command is currently disabled.", server.run("/ai version"));

        // knowledge.json is written off the main thread at start; edit it once it is there.
        Path knowledge = dataFolder().resolve("knowledge.json");
        awaitSaved(knowledge, "\"knowledge\": {}");
        edit("knowledge.json", "\"knowledge\": {}", "\"knowledge\": {\"spawn\": \"At 0 64 0\"}");
        assertFalse(server.run("/ai data all").contains("Heading: spawn"));
        assertEquals("[to Steve] NSR-AI knowledge base reloaded.", server.run("/ai reload knowledge"));
        assertTrue(server.run("/ai data all").contains("[to Steve] Heading: spawn\n[to Steve] Content: At 0 64 0"));
        // A file that no longer parses is kept beside, not overwritten (once the reload's own save is written).
        awaitSaved(knowledge, "{\n    \"spawn\": \"At 0 64 0\"");
        String broken = "{\"knowledge\": {\"spawn\": \"At 0 64 0\"";
        Files.writeString(knowledge, broken);
        server.run("/ai reload knowledge");
        assertEquals(broken, Files.readString(dataFolder().resolve("knowledge.json.broken")));

        // A plain code put in config.yml is taken by "reload c" and encrypted in place again.
        Path config = dataFolder().resolve("config.yml");
        Files.writeString(config, Files.readString(config).replaceAll("admin-activation-code: .*", "admin-activation-code: '12345'"));
        assertEquals("[to Steve] NSR-AI main configuration reloaded.", server.run("/ai reload c"));
        assertEquals("12345", plugin().getAdminActivationCode());
        assertTrue(Files.readString(config).contains("admin-activation-code: enc@"));
        assertEquals("[to Steve] Admin mode disabled.", server.run("/ai admin 12345"));
        server.run("/ai admin 12345");

        edit("features.yml", "  version: false", "  version: true");
        assertEquals("[to Steve] NSR-AI plugin (configs and knowledge base) reloaded.", server.run("/ai reload nsr-ai"));
        assertTrue(server.run("/ai version").contains("NSR-AI Plugin Version"));
        assertEquals("[to Steve] Usage: /ai reload [f|features|nsr-ai|k|knowledge|c|config]", server.run("/ai reload f k"));
    }

    @Test
    void globalKeysAreEncryptedInPlaceAlsoAfterAConfigReload() throws Exception {
        String config = Files.readString(dataFolder().resolve("config.yml"));
        assertFalse(config.contains("Plain"), config);
        assertTrue(config.contains("api-keys:\n- enc@"), config);
        List<ApiKey> keys = new ArrayList<>(plugin().getApiKeyManager().getApiKeys());
        assertEquals(List.of("AIzaPlainGeminiKey", "sk-PlainOpenAIKey"), keys.stream().map(ApiKey::getKey).toList());
        assertEquals(List.of(ApiKey.Type.GEMINI, ApiKey.Type.OPENAI), keys.stream().map(ApiKey::getType).toList());

        // A key added on disk comes in with "reload c" and is encrypted in place too.
        edit("config.yml", "api-keys:\n", "api-keys:\n- sk-ant-PlainClaudeKey\n");
        server.run("join Steve op");
        server.run("/ai admin " + plugin().getAdminActivationCode());
        server.run("/ai reload c");
        List<ApiKey> reloaded = new ArrayList<>(plugin().getApiKeyManager().getApiKeys());
        assertEquals(List.of("sk-ant-PlainClaudeKey", "AIzaPlainGeminiKey", "sk-PlainOpenAIKey"), reloaded.stream().map(ApiKey::getKey).toList());
        assertFalse(Files.readString(dataFolder().resolve("config.yml")).contains("Plain"));

        restart();
        assertEquals(3, plugin().getApiKeyManager().getApiKeys().size());
    }
}
