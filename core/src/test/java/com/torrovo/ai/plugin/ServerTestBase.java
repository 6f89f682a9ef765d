package com.torrovo.ai.plugin;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInServer;

/**
 * Starts the core plugin in the stand-in server, in a fresh server folder for each test.
 */
public abstract class ServerTestBase {

    @TempDir
    protected Path serverDir;
    protected StandInServer server;

    @BeforeEach
    void startServer() throws Exception {
        beforeStart();
        server = StandInServer.start(serverDir);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs before the server starts, e.g. to place files in the server folder. */
    protected void beforeStart() throws Exception {
    }

    protected NSRAIPlugin plugin() {
        return (NSRAIPlugin) Bukkit.getPluginManager().getPlugin("NSR-AI");
    }

    protected Path dataFolder() {
        return serverDir.resolve("plugins/NSR-AI");
    }

    /** Restarts the server on the same folder. */
    protected void restart() throws Exception {
        server.stop();
        server = StandInServer.start(serverDir);
    }

    /** Waits for a later output line that contains the text and returns it. */
    protected String await(String text) {
        String line = server.awaitLine(java.util.regex.Pattern.quote(text), 10_000);
        assertNotNull(line, "no output line with: " + text + "\n" + String.join("\n", server.output()));
        return line;
    }
}
