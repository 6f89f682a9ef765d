package com.torrovo.ai.plugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.ai.api.AIAddon;
import com.torrovo.ai.api.NSRaiAPI;
import com.torrovo.ai.api.SimpleAddon;
import com.torrovo.ai.plugin.ServerTestBase;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class AIACommandTest extends ServerTestBase {

    /** The main class Evil.jar names: only the ban keeps it from loading. */
    public static class Greeter implements AIAddon {
        public String getName() { return "Greeter"; }
        public String getVersion() { return "2.0"; }
        public String getAuthor() { return "Ann"; }
        public String getDescription() { return "Says hello"; }
        public String getAlias() { return "greet"; }
        public String onCommand(Player player, String[] args) { return null; }
        public Map<String, String> getCommands() { return Map.of(); }
        public Map<String, String> getFeatures() { return Map.of(); }
    }

    /** A plugin that registers with the core through the API, as the addon plugins do. */
    public static class HelloPlugin extends JavaPlugin {
        @Override
        public void onEnable() {
            NSRaiAPI.registerPlugin(this, new SimpleAddon("Hello", "1.1", "Bo", "Greets back").setAlias("hello").addCommand("wave", "Waves")
                    .onCommandExecution((player, args) -> "hi " + String.join(" ", args)));
        }
    }

    private static void jar(Path file, Map<String, byte[]> entries) throws Exception {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
            }
        }
    }

    private static byte[] text(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    @Override
    protected void beforeStart() throws Exception {
        Path addons = dataFolder().resolve("addons");
        jar(addons.resolve("Sleeper.jar"), Map.of("addon.yml", text("name: Sleeper\nversion: '0.1'\nauthor: Cy\n")));
        jar(addons.resolve("Evil.jar"), Map.of("addon.yml", text("name: Evil\nmain: " + Greeter.class.getName() + "\n")));
        Files.writeString(addons.resolve("Broken.jar"), "not a jar");
        Files.writeString(dataFolder().resolve("security.yml"), "banned-addons: [Evil]\n");
        jar(serverDir.resolve("plugins/Hello.jar"), Map.of("plugin.yml",
                text("name: HelloPlugin\nversion: '1.0'\nmain: " + HelloPlugin.class.getName() + "\ndepend: [NSR-AI]\n")));
    }

    @Test
    void addonAndPluginListingsNeedTheAdminPermission() {
        server.run("join Alex");
        assertEquals("[to Alex] You do not have permission to manage addons.", server.run("/aia addon"));
        assertEquals("[to Alex] You do not have permission to view registered plugins.", server.run("/aia plugin"));

        // The listing reads the folder the addon loader loads from.
        server.run("join Steve op");
        String list = server.run("/aia addon");
        assertTrue(list.contains("[to Steve] - Sleeper v0.1 by Cy [INACTIVE]")
                && list.contains("[to Steve] - Evil vN/A by N/A [BANNED]") && list.contains("[to Steve] - Broken vN/A by N/A [ERROR]"), list);
        assertTrue(list.endsWith("[to Steve] Summary: 3 Total, 0 Active, 1 Banned, 1 Error, 1 Inactive"), list);
        assertTrue(server.run("/aia addon Evil").contains("[to Steve] Status: BANNED\n[to Steve] Description: N/A\n[to Steve] Error/Reason: "));
        assertEquals("[to Steve] Addon 'Nope' not found.", server.run("/aia addon Nope"));

        assertEquals("[to Steve] --- Registered API Plugins ---\n[to Steve] - HelloPlugin [CONNECTED]\n"
                + "[to Steve] ---------------------------\n[to Steve] Total Plugins: 1", server.run("/aia plugin"));
        assertTrue(server.run("/aia plugin helloplugin").contains("[to Steve] Addon Name: Hello\n[to Steve] Version: 1.1\n[to Steve] Author: Bo"));
        assertEquals("[to Steve] Plugin 'Nope' is not registered via NSR-AI API.", server.run("/aia plugin Nope"));
        // The plugin answers everything through /aia <alias>, but /ai stays the core's.
        assertEquals("[to Steve] hi cache clear", server.run("/aia hello cache clear"));
        // A subcommand the plugin declares reaches it with its own name first.
        assertEquals("[to Steve] hi wave at Alex", server.run("/aia wave at Alex"));
        assertTrue(server.run("/ai cache clear").contains("Your session has been cleared."));

        assertEquals("[to Steve] Unknown addon or subcommand.\n[to Steve] Usage: /aia <AddonName> [args...]\n"
                + "[to Steve]        /aia addon [addon_name]\n[to Steve]        /aia plugin", server.run("/aia zzz"));
    }
}
