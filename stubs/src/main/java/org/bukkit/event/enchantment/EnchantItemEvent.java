// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Cancellable;

public class EnchantItemEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final Player enchanter;

    public Player getEnchanter() { return enchanter; }

    private boolean cancel;

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    public EnchantItemEvent(Player enchanter) {
        super();
        this.enchanter = enchanter;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }
}
