// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Cancellable;

public class InventoryClickEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final HumanEntity who;
    private final Inventory inventory;
    private final int rawSlot;
    private final ItemStack current;
    private final boolean shiftClick;

    public HumanEntity getWhoClicked() { return who; }

    public Inventory getInventory() { return inventory; }

    public int getRawSlot() { return rawSlot; }

    /**
     * Returns the item given to the constructor, unlike Bukkit, which reads it from the view at
     * the raw slot except for clicks outside.
     */
    public ItemStack getCurrentItem() { return current; }

    public boolean isShiftClick() { return shiftClick; }

    private boolean cancel;

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    public InventoryClickEvent(HumanEntity who, Inventory inventory, int rawSlot, ItemStack current, boolean shiftClick) {
        super();
        this.who = who;
        this.inventory = inventory;
        this.rawSlot = rawSlot;
        this.current = current;
        this.shiftClick = shiftClick;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }
}
