// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.entity;

public interface Tameable extends LivingEntity {
    boolean isTamed();

    AnimalTamer getOwner();

    void setOwner(AnimalTamer tamer);
}
