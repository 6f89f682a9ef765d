// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    /**
     * Usage starts empty here; Bukkit's starts as "/" plus the name.
     */
    private String permission, permissionMessage, usage = "";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    public String getPermissionMessage() { return permissionMessage; }

    public Command setPermissionMessage(String m) { this.permissionMessage = m; return this; }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) { this.usage = usage == null ? "" : usage; return this; }
}
