// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.HandlerList;


public class ProjectileHitEvent extends EntityEvent {
    private static final HandlerList handlers = new HandlerList();

    private final Entity hitEntity;

    @Override
    public Projectile getEntity() { return (Projectile) entity; }

    public Entity getHitEntity() { return hitEntity; }

    public ProjectileHitEvent(Projectile projectile, Entity hitEntity) {
        super(projectile);
        this.hitEntity = hitEntity;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }
}
