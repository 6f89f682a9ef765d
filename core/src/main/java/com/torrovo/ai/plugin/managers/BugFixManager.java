/*
 * Keeps one version string that starts as the plugin's own version in the constructor and may be
 * replaced by initialize, so getCurrentBugFixVersion reports the plugin version until initialize
 * has run.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.api.IBugFixManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;

/**
 * Tracks the internal bug fix version in bug.txt in the data folder (one line). Without the file
 * the version is the plugin's.
 */
public class BugFixManager implements IBugFixManager {
    private final NSRAIPlugin plugin;
    private String currentBugFixVersion;

    public BugFixManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.currentBugFixVersion = plugin.getDescription().getVersion();
    }

    @Override
    public void initialize() {
        File bugFile = new File(plugin.getDataFolder(), "bug.txt");
        if (!bugFile.exists()) return;
        try {
            // The whole file is read and trimmed, so surrounding whitespace and the final newline
            // are dropped and a blank file leaves the version unchanged.
            String version = Files.readString(bugFile.toPath(), StandardCharsets.UTF_8).trim();
            if (!version.isEmpty()) {
                currentBugFixVersion = version;
            }
        } catch (IOException e) {
            // A read failure is only logged and does not propagate; the earlier version stays.
            plugin.getLogger().log(Level.WARNING, "Could not read bug.txt", e);
        }
    }

    public String getCurrentBugFixVersion() {
        return currentBugFixVersion;
    }
}
