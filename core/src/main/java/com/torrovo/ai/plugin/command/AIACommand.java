/*
 * Renders the /aia addon and /aia plugin reports as chat messages. Addon rows come from scanning
 * the .jar files in the data folder's addons directory. Each jar's metadata is read through a
 * cache keyed by path and modification time, then classified against the addon manager's loaded
 * set, the security manager and the recorded load failures, in that order. Plugin rows come from
 * the plugin's registered integration map. The executor creates one instance and calls
 * handleAiaCommand or handlePluginCommand after its permission check, with args[0] still holding
 * the subcommand word.
 */
package com.torrovo.ai.plugin.command;

import com.torrovo.ai.api.AIAddon;
import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.addons.AddonInfo;
import com.torrovo.ai.plugin.addons.AddonManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

public class AIACommand {
    private final NSRAIPlugin plugin;
    private final AddonManager addonManager;
    /**
     * One entry per jar path; this class only puts entries and never removes them, so an entry for
     * a deleted jar stays until that path is read again.
     */
    private final Map<String, CachedAddonInfoEntry> addonInfoCache = new ConcurrentHashMap<>();

    /**
     * Pairs parsed info with the file timestamp it was read at; any different timestamp on a later
     * call makes the entry stale.
     */
    private static class CachedAddonInfoEntry {
        final AddonInfo info;
        final long lastModified;

        CachedAddonInfoEntry(AddonInfo info, long lastModified) {
            this.info = info;
            this.lastModified = lastModified;
        }
    }

    public AIACommand(NSRAIPlugin plugin, AddonManager addonManager) {
        this.plugin = plugin;
        this.addonManager = addonManager;
    }

    /**
     * args[0] is the word "addon", so "/aia addon Foo" arrives as {"addon","Foo"} and shows
     * details for "Foo".
     */
    public void handleAiaCommand(CommandSender sender, String[] args) {
        // This method only handles the /aia addon ... subcommands
        if (args.length == 1) { // /aia addon
            listAddons(sender);
        } else if (args.length == 2) { // /aia addon <addon_name>
            showAddonDetails(sender, args[1]);
        } else {
            sender.sendMessage(ChatColor.RED + "Usage: /aia addon [addon_name]");
        }
    }

    private void listAddons(CommandSender sender) {
        // The addons folder is the one AddonManager loads from, inside this plugin's data folder;
        // tab completion in the executor uses the same path.
        File addonsFolder = new File(plugin.getDataFolder(), "addons");
        if (!addonsFolder.exists() || !addonsFolder.isDirectory()) {
            sender.sendMessage(ChatColor.YELLOW + "Addons folder does not exist.");
            return;
        }

        // listFiles returns null on an I/O error, which totalFiles treats as zero files. The
        // suffix test is case-sensitive, so a file ending in ".JAR" is not listed.
        File[] addonFiles = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        int totalFiles = (addonFiles != null) ? addonFiles.length : 0;

        if (totalFiles == 0) {
            sender.sendMessage(ChatColor.YELLOW + "No addons found in the addons folder.");
            return;
        }

        int activeCount = 0;
        int bannedCount = 0;
        int errorCount = 0;
        int inactiveCount = 0;

        sender.sendMessage(ChatColor.GOLD + "--- Installed Addons ---");
        for (File addonFile : addonFiles) {
            try {
                AddonInfo addonInfo = getAddonInfoFromFileCached(addonFile);
                AIAddon loadedAddon = addonManager.getAddon(addonInfo.getName());
                String status = "Inactive";
                String error = null;
                AddonInfo failed = failedLoad(addonFile, addonInfo);
                // Precedence is loaded, then banned, then failed, then inactive; an addon that is
                // loaded but also appears in the failure list shows as Active.
                if (loadedAddon != null) {
                    status = "Active";
                    activeCount++;
                } else if (!plugin.getSecurityManager().validateAddon(addonInfo.getName())) {
                    status = "Banned";
                    bannedCount++;
                    error = "This addon is banned because of not following the NSR-AI security policy.";
                } else if (failed != null) {
                    status = "Error";
                    errorCount++;
                    error = failed.getError();
                } else {
                    inactiveCount++;
                }

                ChatColor statusColor = getStatusColor(status);
                // Name, version and author come from the jar's own metadata, falling back to "N/A"
                // or the file stem, not from the loaded addon object.
                sender.sendMessage(String.format("%s- %s %s by %s [%s]",
                        ChatColor.GRAY,
                        ChatColor.GREEN + addonInfo.getName(),
                        ChatColor.YELLOW + "v" + addonInfo.getVersion(),
                        ChatColor.AQUA + addonInfo.getAuthor(),
                        statusColor + status.toUpperCase()));

            } catch (Throwable t) {
                // A corrupt, zero-byte or locked JAR is already turned into an Error row by
                // getAddonInfoFromFile; this catches anything else thrown while reading one file.
                sender.sendMessage(ChatColor.RED + "- Failed to read: " + addonFile.getName() + " (Corrupt JAR)");
                // Catching Throwable means one bad file never aborts the rest of the list. Such
                // files count as Error but have no row status.
                errorCount++;
            }
        }

        sender.sendMessage(ChatColor.GOLD + "--------------------");
        sender.sendMessage(ChatColor.GRAY + "Summary: " + ChatColor.WHITE + totalFiles + " Total, " +
                ChatColor.GREEN + activeCount + " Active, " +
                ChatColor.DARK_RED + bannedCount + " Banned, " +
                ChatColor.RED + errorCount + " Error, " +
                ChatColor.YELLOW + inactiveCount + " Inactive");
    }

    // --- PLUGIN COMMANDS SECTION ---

    public void handlePluginCommand(CommandSender sender, String[] args) {
        // This method handles the /aia plugin ... subcommands
        if (args.length == 1) { // /aia plugin
            listPlugins(sender);
        } else if (args.length == 2) { // /aia plugin <plugin_name>
            showPluginDetails(sender, args[1]);
        } else {
            sender.sendMessage(ChatColor.RED + "Usage: /aia plugin [plugin_name]");
        }
    }

    private void listPlugins(CommandSender sender) {
        // Keys are the registered plugin names; the values are not shown in the list.
        Map<String, AIAddon> plugins = plugin.getRegisteredPluginIntegrations();

        if (plugins.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No external plugins have registered with NSR-AI API yet.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "--- Registered API Plugins ---");
        // Listing order is whatever order the returned map iterates in.
        for (String pluginName : plugins.keySet()) {
            sender.sendMessage(ChatColor.GRAY + "- " + ChatColor.GREEN + pluginName + ChatColor.YELLOW + " [CONNECTED]");
        }
        sender.sendMessage(ChatColor.GOLD + "---------------------------");
        sender.sendMessage(ChatColor.GRAY + "Total Plugins: " + ChatColor.WHITE + plugins.size());
    }

    private void showPluginDetails(CommandSender sender, String pluginName) {
        Map<String, AIAddon> integrations = plugin.getRegisteredPluginIntegrations();
        // Exact-key lookup comes first; the loop below only runs on a miss and takes the first
        // entry whose key matches ignoring case.
        AIAddon integration = integrations.get(pluginName);

        // Case-insensitive fallback search
        if (integration == null) {
            for (Map.Entry<String, AIAddon> entry : integrations.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(pluginName)) {
                    integration = entry.getValue();
                    break;
                }
            }
        }

        if (integration == null) {
            sender.sendMessage(ChatColor.RED + "Plugin '" + pluginName + "' is not registered via NSR-AI API.");
            return;
        }

        // The header echoes the name as typed, not the stored key, so "/aia plugin foo" prints
        // "foo" even if the key is "Foo".
        sender.sendMessage(ChatColor.GOLD + "--- Plugin Details: " + pluginName + " ---");
        sender.sendMessage(ChatColor.GRAY + "Addon Name: " + ChatColor.GREEN + integration.getName());
        sender.sendMessage(ChatColor.GRAY + "Version: " + ChatColor.YELLOW + integration.getVersion());
        sender.sendMessage(ChatColor.GRAY + "Author: " + ChatColor.AQUA + integration.getAuthor());
        sender.sendMessage(ChatColor.GRAY + "Description: " + ChatColor.WHITE
                + (integration.getDescription() != null ? integration.getDescription() : "No description provided."));
        sender.sendMessage(ChatColor.GRAY + "Status: " + ChatColor.GREEN + "CONNECTED (API Bridge)");
        sender.sendMessage(ChatColor.GOLD + "--------------------------------");
    }

    // --- END PLUGIN COMMANDS SECTION ---

    private void showAddonDetails(CommandSender sender, String addonName) {
        File addonsFolder = new File(plugin.getDataFolder(), "addons");
        // The lookup uses the typed name as a file stem, so "/aia addon MyAddon" reads
        // addons/MyAddon.jar whatever name its descriptor declares. Tab completion offers file
        // stems for this reason.
        File addonFile = new File(addonsFolder, addonName + ".jar");

        if (!addonFile.exists()) {
            sender.sendMessage(ChatColor.RED + "Addon '" + addonName + "' not found.");
            return;
        }

        try {
            AddonInfo addonInfo = getAddonInfoFromFileCached(addonFile);
            AIAddon loadedAddon = addonManager.getAddon(addonInfo.getName());

            String status = "Inactive";
            String error = null;
            // Same classification order as listAddons, without the counters.
            AddonInfo failed = failedLoad(addonFile, addonInfo);
            if (loadedAddon != null) {
                status = "Active";
            } else if (!plugin.getSecurityManager().validateAddon(addonInfo.getName())) {
                status = "Banned";
                error = "This addon is banned because of not following the NSR-AI security policy.";
            } else if (failed != null) {
                status = "Error";
                error = failed.getError();
            }

            sender.sendMessage(ChatColor.GOLD + "--- Addon Details: " + ChatColor.GREEN + addonInfo.getName() + " ---");
            sender.sendMessage(ChatColor.GRAY + "Version: " + ChatColor.YELLOW + addonInfo.getVersion());
            sender.sendMessage(ChatColor.GRAY + "Author: " + ChatColor.AQUA + addonInfo.getAuthor());
            sender.sendMessage(ChatColor.GRAY + "Status: " + getStatusColor(status) + status.toUpperCase());
            sender.sendMessage(ChatColor.GRAY + "Description: " + ChatColor.WHITE + addonInfo.getDescription());
            if (error != null) {
                sender.sendMessage(ChatColor.RED + "Error/Reason: " + error);
            }
        } catch (Throwable t) {
            sender.sendMessage(ChatColor.RED + "Failed to read addon file: " + addonFile.getName() + " (Possibly corrupt)");
        }
        // The footer is sent after both the normal path and the catch.
        sender.sendMessage(ChatColor.GOLD + "--------------------------");
    }

    /**
     * Why the jar did not load: its descriptor's own read error, else the loader's record of it (main
     * class missing or no AIAddon), kept under the descriptor name or, when the descriptor was never
     * read, the file name. Null when it did not fail.
     */
    private AddonInfo failedLoad(File addonFile, AddonInfo addonInfo) {
        // A descriptor that could not be read already carries the Error status and message, so it
        // is returned before the manager's failure list is searched.
        if (addonInfo.getStatus().equalsIgnoreCase("error")) return addonInfo;
        // A file named "Foo.jar" gives "Foo", so a failure recorded under the file stem is found
        // even when the descriptor names the addon differently.
        String fileName = addonFile.getName().replace(".jar", "");
        return addonManager.getFailedAddonInfo().stream()
                .filter(f -> f.getName().equals(addonInfo.getName()) || f.getName().equals(fileName))
                .findFirst().orElse(null);
    }

    /**
     * The canonical path is used so that two File objects reaching the same jar share one entry.
     * When it cannot be resolved, the absolute path is used instead.
     */
    private AddonInfo getAddonInfoFromFileCached(File addonFile) {
        String key;
        try {
            key = addonFile.getCanonicalPath();
        } catch (IOException e) {
            key = addonFile.getAbsolutePath();
        }
        // lastModified returns 0 for a missing file. A rewrite that leaves the timestamp unchanged
        // still serves the old entry.
        long currentLastModified = addonFile.lastModified();

        CachedAddonInfoEntry cached = addonInfoCache.get(key);
        if (cached != null && cached.lastModified == currentLastModified) {
            return cached.info;
        }

        AddonInfo freshInfo = getAddonInfoFromFile(addonFile);
        // Overwrites any stale entry. Two concurrent callers may both parse the jar, and the last
        // put wins.
        addonInfoCache.put(key, new CachedAddonInfoEntry(freshInfo, currentLastModified));
        return freshInfo;
    }

    /**
     * Defaults are "N/A" with the file stem as name and status "Inactive". The status becomes
     * "Error" only when the jar cannot be opened or read.
     */
    private AddonInfo getAddonInfoFromFile(File addonFile) {
        String name = addonFile.getName().replace(".jar", "");
        String version = "N/A";
        String author = "N/A";
        String description = "N/A";
        String status = "Inactive";
        String error = null;

        try (JarFile jar = new JarFile(addonFile)) {
            Manifest manifest = jar.getManifest();
            // Manifest attributes win when the manifest names the addon; otherwise (no manifest, or
            // the usual build-tool manifest without a Name) plugin.yml or addon.yml is consulted.
            if (manifest != null && manifest.getMainAttributes().getValue("Name") != null) {
                Attributes attrs = manifest.getMainAttributes();
                String v;
                if ((v = attrs.getValue("Name")) != null) name = v;
                if ((v = attrs.getValue("Version")) != null) version = v;
                if ((v = attrs.getValue("Author")) != null) author = v;
                if ((v = attrs.getValue("Description")) != null) description = v;
            } else {
                JarEntry entry = jar.getJarEntry("plugin.yml");
                // plugin.yml is preferred; addon.yml is read only when plugin.yml is absent. If
                // neither exists, the defaults stand.
                if (entry == null) entry = jar.getJarEntry("addon.yml");
                if (entry != null) {
                    try (InputStream is = jar.getInputStream(entry)) {
                        YamlConfiguration config = YamlConfiguration.loadConfiguration(
                                new InputStreamReader(is, StandardCharsets.UTF_8));
                        // Each getString call passes the current value as default, so a missing
                        // key keeps the file stem or "N/A".
                        name = config.getString("name", name);
                        version = config.getString("version", version);
                        author = config.getString("author", author);
                        description = config.getString("description", description);
                    }
                }
            }
        } catch (IOException e) {
            status = "Error";
            error = "Failed to read JAR: " + e.getMessage();
        }

        return new AddonInfo(name, version, author, status, description, error);
    }

    private ChatColor getStatusColor(String status) {
        // Case-insensitive; any status outside the four known ones is shown gray.
        switch (status.toLowerCase()) {
            case "active": return ChatColor.GREEN;
            case "inactive": return ChatColor.YELLOW;
            case "error": return ChatColor.RED;
            case "banned": return ChatColor.DARK_RED;
            default: return ChatColor.GRAY;
        }
    }
}
