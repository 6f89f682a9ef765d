// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    public Event() { this(false); }

    public Event(boolean isAsync) { this.async = isAsync; }

    public String getEventName() { return getClass().getSimpleName(); }

    public final boolean isAsynchronous() { return async; }

    public abstract HandlerList getHandlers();
}
