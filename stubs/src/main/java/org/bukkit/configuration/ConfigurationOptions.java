// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private boolean copyDefaults;

    public boolean copyDefaults() { return copyDefaults; }

    public ConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
