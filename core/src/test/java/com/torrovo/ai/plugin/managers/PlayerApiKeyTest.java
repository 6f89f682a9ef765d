package com.torrovo.ai.plugin.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.ai.plugin.ServerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.ai.AiProviderServer;

/** Personal API keys: "/ai apikey ..." and keys pasted in chat, as a player does it. */
class PlayerApiKeyTest extends ServerTestBase {

    private AiProviderServer ai;

    @Override
    protected void beforeStart() throws Exception {
        // The AI stand-in knows one Gemini key with a quota of 0 requests, so it always answers 429.
        Path keys = Files.writeString(serverDir.resolve("ai-keys.txt"), "AIzaQuotaKey0000 0\n");
        ai = AiProviderServer.start(0, keys);
        String url = "http://127.0.0.1:" + ai.port();
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"),
                "api-base-urls:\n  gemini: " + url + "\n  claude: " + url + "\n  openai: " + url + "\n");
    }

    @AfterEach
    void stopAi() {
        ai.stop();
    }

    private String steve(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    private String allFiles() throws Exception {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> files = Files.walk(dataFolder())) {
            for (Path f : files.filter(Files::isRegularFile).toList()) all.append(new String(Files.readAllBytes(f), "ISO-8859-1"));
        }
        return all.toString();
    }

    @Test
    void keyPastedInChatBecomesSessionKeyAndIsNeverBroadcast() {
        String out = steve("join Steve op", "/ai apikey", "chat AIzaSessionKey123456");
        assertTrue(out.contains("Key ID: session-1") && out.contains("Provider: GEMINI"), out);
        assertFalse(out.contains("[all]"), out);

        // "cancel" ends the mode; without a pending entry it is ordinary chat.
        out = steve("/ai apikey", "chat cancel", "chat AIzaNotCaptured12345", "chat cancel");
        assertTrue(out.contains("API key entry cancelled."), out);
        assertTrue(out.contains("[all] <Steve> AIzaNotCaptured12345") && out.contains("[all] <Steve> cancel"), out);

        // A line that is no key is refused, still not broadcast, and ends the mode.
        out = steve("/ai apikey", "chat hello", "/ai apikey list");
        assertTrue(out.contains("That is not a Gemini"), out);
        assertFalse(out.contains("[all] <Steve> hello"), out);
        assertTrue(out.contains("AIza****3456 | session-1 | GEMINI | \uD83D\uDFE2 | "), out);
    }

    @Test
    void storedKeysAreEncryptedAndSurviveQuitAndRestart() throws Exception {
        String out = steve("join Steve op", "/ai apikey store proj1");
        assertTrue(out.contains("No active session key found"), out);
        out = steve("/ai apikey", "chat AIzaSessionKey123456", "/ai apikey store proj1", "chat store-sk-ant-DirectClaudeKey99");
        assertTrue(out.contains("stored with Project ID: proj1") && out.contains("API Key Stored Securely!"), out);
        assertFalse(out.contains("[all]"), out);

        Path dir = dataFolder().resolve("player_keys/" + Bukkit.getPlayer("Steve").getUniqueId());
        assertTrue(Files.exists(dir.resolve("proj1.yml")));
        String all = allFiles();
        assertFalse(all.contains("AIzaSessionKey123456") || all.contains("DirectClaudeKey99"));

        // "/ai apikey" says to paste "store-<key>": that stores the key and ends the entry mode.
        out = steve("/ai apikey", "chat store-sk-DirectOpenAIKey77", "chat hello", "/ai apikey list");
        assertTrue(out.contains("API Key Stored Securely!") && out.contains("| OPENAI |"), out);
        assertTrue(out.contains("[all] <Steve> hello"), out);

        out = steve("quit Steve", "join Steve op", "/ai apikey list");
        assertTrue(out.contains("AIza****3456 | proj1 | GEMINI") && out.contains("| CLAUDE |"), out);
        restart();
        out = steve("join Steve op", "/ai apikey list");
        assertTrue(out.contains("AIza****3456 | proj1 | GEMINI") && out.contains("| CLAUDE |"), out);
    }

    @Test
    void oldKeyFileWithPlainTextKeyIsMigrated() throws Exception {
        // The old format: one <uuid>.yml in player_keys; a key never encrypted has no hash entry.
        Files.writeString(dataFolder().resolve("player_keys/" + Bukkit.getOfflinePlayer("Steve").getUniqueId() + ".yml"),
                "keys:\n  oldproj:\n    key: sk-ant-OldPlainClaudeKey1\n");
        String out = steve("join Steve op", "/ai apikey list");
        assertTrue(out.contains("| oldproj | CLAUDE |"), out);
    }

    @Test
    void keyCommandsChangeAndReportTheKeys() throws Exception {
        steve("join Steve op", "chat store-AIzaQuotaKey0000", "/ai apikey", "chat AIzaUnknownKey12345");
        String id = Files.list(dataFolder().resolve("player_keys/" + Bukkit.getPlayer("Steve").getUniqueId()))
                .map(p -> p.getFileName().toString()).filter(n -> n.matches("[A-Za-z0-9]{6}\\.yml")).findFirst().orElseThrow()
                .replace(".yml", "");

        // The stand-in answers the stored key with 429 and the unknown session key with 401.
        server.run("/ai hello");
        await("Invalid API Key");
        String out = steve("/ai apikey timer session-1 remove", "/ai apikey timer " + id + " remove", "/ai apikey info " + id);
        assertTrue(out.contains("Cannot activate an invalid API key."), out);
        assertTrue(out.contains("API key '" + id + "' has been activated.") && out.contains("Status: \uD83D\uDFE2 Active"), out);

        out = steve("/ai apikey model " + id + " gemini-x", "/ai apikey model nope gemini-x", "/ai apikey fallback global true",
                "/ai apikey msg save true", "/ai apikey autosummary limit " + id + " 40", "/ai apikey info all");
        assertTrue(out.contains("Old: gemini-2.5-flash") && out.contains("New: gemini-x"), out);
        assertTrue(out.contains("API key with ID 'nope' not found."), out);
        assertTrue(out.contains("Key ID: session-1") && out.contains("Key ID: " + id), out);
        YamlConfiguration key = YamlConfiguration.loadConfiguration(
                dataFolder().resolve("player_keys/" + Bukkit.getPlayer("Steve").getUniqueId() + "/" + id + ".yml").toFile());
        assertEquals("gemini-x", key.getString("model"));
        assertTrue(key.getBoolean("save-chat-history")); // the stored key is the active one after "timer remove"
        restart();
        out = steve("join Steve op", "/ai apikey info " + id);
        assertTrue(out.contains("Model: gemini-x") && out.contains("Auto Summary Limit: 40%"), out);
        assertTrue(YamlConfiguration.loadConfiguration(dataFolder().resolve("player_keys/" + Bukkit.getPlayer("Steve").getUniqueId()
                + "/settings.yml").toFile()).getBoolean("settings.fallback-to-global"));

        out = steve("/ai apikey", "chat AIzaAnotherKey123456", "/ai apikey clear " + id, "/ai apikey clear all", "/ai apikey list");
        assertTrue(out.contains("1 API Keys Deleted") && out.contains("No API keys found."), out);
        assertFalse(Files.exists(dataFolder().resolve("player_keys/" + Bukkit.getPlayer("Steve").getUniqueId() + "/" + id + ".yml")));
    }

    @Test
    void contextAndAutosummaryGoToThePlayersSettings() {
        String out = steve("join Steve op", "/ai apikey", "chat AIzaSessionKey123456",
                "/ai apikey context all 32k", "/ai apikey autosummary session-1 off", "/ai apikey info session-1");
        assertTrue(out.contains("Context Limit: 32000") && out.contains("Auto Summary: Off"), out);
        YamlConfiguration settings = YamlConfiguration.loadConfiguration(dataFolder()
                .resolve("playerdata/Steve-" + Bukkit.getPlayer("Steve").getUniqueId() + "/settings.yml").toFile());
        assertEquals(32000, settings.getInt("max-context"));
        assertFalse(settings.getBoolean("auto-summary"));

        out = steve("/ai apikey autosummary all on", "/ai apikey autosummary all on", "/ai apikey context nope 8k",
                "/ai apikey context all 0", "/ai apikey context all lots", "/ai apikey autosummary all maybe",
                "/ai apikey autosummary limit all 40", "/ai apikey info session-1");
        assertTrue(out.contains("Auto Summary: On") && out.contains("Context Limit: 32000"), out); // "on" twice stays on
        assertTrue(out.contains("API key with ID 'nope' not found."), out);
        assertTrue(out.contains("Invalid limit '0'") && out.contains("Invalid limit 'lots'"), out);
        assertTrue(out.contains("Usage: /ai apikey autosummary <projectid|all> <on|off>"), out);
        assertTrue(out.contains("Auto Summary Limit: 40%"), out);
    }
}
