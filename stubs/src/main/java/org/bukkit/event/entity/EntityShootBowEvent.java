// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Cancellable;

public class EntityShootBowEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final ItemStack bow;

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public ItemStack getBow() { return bow; }

    private boolean cancel;

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    public EntityShootBowEvent(LivingEntity shooter, ItemStack bow) {
        super(shooter);
        this.bow = bow;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }
}
