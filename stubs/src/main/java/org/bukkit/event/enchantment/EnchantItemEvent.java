// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.enchantment;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Cancellable;

public class EnchantItemEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final Player enchanter;
    private final ItemStack item;

    public Player getEnchanter() { return enchanter; }

    public ItemStack getItem() { return item; }

    private boolean cancel;

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    public EnchantItemEvent(Player enchanter, ItemStack item) {
        super();
        this.enchanter = enchanter;
        this.item = item;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }

    public static HandlerList getHandlerList() { return handlers; }
}
