package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.api.IUpdateChecker;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads a version document (YAML: "version: 1.2.0" and a "features" list) from the URL in
 * config.yml "update-check-url" and compares it with the plugin's version. An empty URL, the
 * default, means no check: the plugin counts as up to date. A file: URL works offline.
 */
public class UpdateChecker implements IUpdateChecker {
    private final NSRAIPlugin plugin;
    /**
     * Starts as the running version, so before any successful check the latest and current
     * versions are equal.
     */
    private volatile String latestVersion;
    private List<String> latestFeatures = new ArrayList<>();
    private boolean outdated;

    public UpdateChecker(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.latestVersion = getCurrentVersion();
    }

    /**
     * Blocks while the document is read, so callers run it off the main thread.
     */
    @Override
    public void checkForUpdates() {
        String url = plugin.getConfig().getString("update-check-url", "");
        if (url == null || url.isBlank()) return;
        try (InputStream in = new URL(url).openStream()) {
            YamlConfiguration document = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
            String version = document.getString("version");
            // A document without a version leaves the results of any earlier check in place.
            if (version == null) {
                plugin.getLogger().warning("Update check: no version in " + url);
                return;
            }
            latestFeatures = document.getStringList("features");
            outdated = compareVersions(version, getCurrentVersion()) > 0;
            // Set last (volatile): a reader that sees the new version sees the features and outdated too.
            latestVersion = version;
        } catch (Exception e) {
            // Any failure, from a bad URL to unreadable YAML, is only logged, and earlier results
            // stay.
            plugin.getLogger().warning("Update check failed for " + url + ": " + e.getMessage());
        }
    }

    /**
     * Compares dotted versions part by part by their leading digits, so "1.10" is newer than
     * "1.9" and "1.2-pre" counts as "1.2".
     */
    private int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        // A missing part counts as 0, so "1.2" equals "1.2.0" and is older than "1.2.1".
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int diff = Integer.compare(leadingNumber(pa, i), leadingNumber(pb, i));
            if (diff != 0) return diff;
        }
        return 0;
    }

    private int leadingNumber(String[] parts, int index) {
        if (index >= parts.length) return 0;
        String digits = parts[index].replaceAll("^(\\d*).*$", "$1");
        // A part with no leading digits, such as "rc1", counts as 0. A run of digits too long for
        // an int throws, and checkForUpdates logs that as a failed check.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    @Override
    public boolean isOutdated() { return outdated; }

    @Override
    public String getLatestVersion() { return latestVersion; }

    /**
     * Empty until a check succeeds; a document without a features key gives an empty list.
     */
    public List<String> getLatestFeatures() { return latestFeatures; }

    @Override
    public String getCurrentVersion() { return plugin.getDescription().getVersion(); }
}
