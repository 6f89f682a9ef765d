// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) { super(message); }
}
