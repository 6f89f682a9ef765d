// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.entity.EntityDamageEvent;

public interface Entity {
    EntityType getType();

    UUID getUniqueId();

    String getCustomName();

    void setCustomName(String name);

    Location getLocation();

    World getWorld();

    List<Entity> getNearbyEntities(double x, double y, double z);

    EntityDamageEvent getLastDamageCause();

    void setLastDamageCause(EntityDamageEvent event);
}
