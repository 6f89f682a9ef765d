// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event;

/** Kept for the Bukkit event shape (getHandlers/getHandlerList); the stand-in's PluginManager finds handlers by event class. */
public class HandlerList {
    public HandlerList() {}
}
