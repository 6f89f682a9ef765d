// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.player;

import org.bukkit.advancement.Advancement;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;


public class PlayerAdvancementDoneEvent extends PlayerEvent {
    private static final HandlerList handlers = new HandlerList();

    private final Advancement advancement;

    public Advancement getAdvancement() { return advancement; }

    public PlayerAdvancementDoneEvent(Player who, Advancement advancement) {
        super(who);
        this.advancement = advancement;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }
}
