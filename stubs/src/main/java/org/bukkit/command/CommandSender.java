// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isOp();
}
