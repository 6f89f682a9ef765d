package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The addon security policy, kept in security.yml in the data folder: "banned-addons" lists
 * addon names that may not load, and "version" is the security version /ai version security
 * shows. Without the file nothing is banned and the version is the plugin's.
 */
public class SecurityManager {
    private final NSRAIPlugin plugin;
    private final File securityFile;

    public SecurityManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.securityFile = new File(plugin.getDataFolder(), "security.yml");
    }

    /**
     * The file is read on every call, so a ban added to it applies without a restart.
     */
    public boolean validateAddon(String addonName) {
        if (!securityFile.exists()) return true;
        // A missing "banned-addons" key gives an empty list, so every addon passes.
        List<String> banned = YamlConfiguration.loadConfiguration(securityFile).getStringList("banned-addons");
        // Case-insensitive: a ban on "MyAddon" also blocks "myaddon".
        return banned.stream().noneMatch(name -> name.equalsIgnoreCase(addonName));
    }

    public String getSecurityVersion() {
        String version = plugin.getDescription().getVersion();
        if (!securityFile.exists()) return version;
        // Falls back to the plugin version when the file has no "version" key.
        return YamlConfiguration.loadConfiguration(securityFile).getString("version", version);
    }
}
