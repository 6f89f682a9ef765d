// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;


public class EntityDeathEvent extends EntityEvent {
    private static final HandlerList handlers = new HandlerList();

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public EntityDeathEvent(LivingEntity entity) { super(entity); }

    @Override
    public HandlerList getHandlers() { return handlers; }
}
