package com.torrovo.ai.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class NSRAIPluginStartTest extends ServerTestBase {

    /** An older setup: a setting that now lives in features.yml is still in config.yml. */
    @Override
    protected void beforeStart() throws Exception {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), "chat-cooldown:\n  duration: 1234\n");
    }

    @Test
    void enableWritesEncryptedCodeAndFeaturesAndRegistersAi() throws Exception {
        assertTrue(plugin().isEnabled());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFolder().resolve("config.yml").toFile());
        String stored = config.getString("admin-activation-code");
        assertTrue(stored.startsWith("enc@"), stored);
        assertTrue(plugin().getAdminActivationCode().matches("\\d{5}"));
        assertTrue(Files.exists(dataFolder().resolve("features.yml")));
        // The older setting moved across with its value; the other defaults were added beside it.
        YamlConfiguration features = YamlConfiguration.loadConfiguration(dataFolder().resolve("features.yml").toFile());
        assertEquals(1234, features.getInt("chat-cooldown.duration"));
        assertTrue(features.contains("chat-cooldown.enabled") && !config.contains("chat-cooldown"));

        String help = server.run("join Steve op") + server.run("/ai");
        assertTrue(help.contains("[to Steve] --- NSR-AI Commands ---"), help);

        // The code survives a restart unchanged: it is read back decrypted from the same file.
        String code = plugin().getAdminActivationCode();
        restart();
        assertEquals(code, plugin().getAdminActivationCode());
    }
}
