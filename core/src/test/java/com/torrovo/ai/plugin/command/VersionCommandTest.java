package com.torrovo.ai.plugin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.ai.plugin.ServerTestBase;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class VersionCommandTest extends ServerTestBase {

    @Override
    protected void beforeStart() throws Exception {
        Path document = serverDir.resolve("latest.yml");
        Files.writeString(document, "version: 1.10.0\nfeatures:\n  - Faster replies\n  - Pet moods\n");
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), "update-check-url: '" + document.toUri() + "'\n");
        Files.writeString(dataFolder().resolve("security.yml"), "version: 2.3.1\n");
        Files.writeString(dataFolder().resolve("bug.txt"), "1.0.0-b7\n");
    }

    /** The check runs off the main thread at start; waits until it has read the document. */
    private String versionAfterCheck(String latest) throws InterruptedException {
        for (int i = 0; i < 200 && !latest.equals(plugin().getUpdateChecker().getLatestVersion()); i++) Thread.sleep(25);
        return server.run("/ai version");
    }

    @Test
    void versionComparesWithTheUpdateDocumentAndShowsSecurityAndBugVersions() throws Exception {
        server.run("join Steve op");
        assertEquals("[to Steve] NSR-AI Security Version: 2.3.1", server.run("/ai version security"));
        assertEquals("[to Steve] NSR-AI Bug Fix Version: 1.0.0-b7", server.run("/ai v b"));

        // 1.10.0 is newer than 1.0.0; the download lines are for admin mode only.
        String out = versionAfterCheck("1.10.0");
        assertTrue(out.startsWith("[to Steve] NSR-AI Plugin Version: 1.0.0 (Outdated)\n"
                + "[to Steve] Latest version available: 1.10.0\n"
                + "[to Steve] --- Features of Latest Version (1.10.0) ---\n"
                + "[to Steve] - Faster replies\n[to Steve] - Pet moods"), out);
        server.run("/ai admin " + plugin().getAdminActivationCode());
        assertTrue(server.run("/ai version").contains("[to Steve] Download from:"));
    }
}
