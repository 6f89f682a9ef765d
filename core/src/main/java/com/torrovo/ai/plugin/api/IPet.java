package com.torrovo.ai.plugin.api;

import java.util.Date;
import java.util.UUID;

import org.bukkit.entity.EntityType;

/**
 * Mutable record of a tamed creature, with a getter and setter pair for each field. The fields
 * cover identity and owner, relationship stats such as bond, hunger and mood, combat and death
 * bookkeeping, and the last known position.
 */
public interface IPet {
    String getPetName();
    void setPetName(String petName);
    String getNickname();
    void setNickname(String nickname);
    EntityType getType();
    void setType(EntityType type);
    String getOwnerName();
    void setOwnerName(String ownerName);
    /**
     * The owner is held both as a name and as a UUID, and IPetManager looks pets up by the UUID
     * together with the pet name.
     */
    UUID getOwnerUuid();
    void setOwnerUuid(UUID ownerUuid);
    String getPersonality();
    void setPersonality(String personality);
    int getBond();
    void setBond(int bond);
    int getHunger();
    void setHunger(int hunger);
    String getMood();
    void setMood(String mood);
    Date getTamedDate();
    void setTamedDate(Date tamedDate);
    Date getLinkedDate();
    void setLinkedDate(Date linkedDate);
    String getLastMessage();
    void setLastMessage(String lastMessage);
    String getStatus();
    void setStatus(String status);
    /**
     * The recent hit count is stored next to the timestamp of the last hit, kept as a long.
     */
    int getRecentHits();
    void setRecentHits(int recentHits);
    long getLastHitTimestamp();
    void setLastHitTimestamp(long lastHitTimestamp);
    /**
     * Whether the death message has already been sent; the cause of death is stored separately in
     * the deathReason field.
     */
    boolean hasDeathMessageBeenSent();
    void setDeathMessageSent(boolean deathMessageSent);
    String getDeathReason();
    void setDeathReason(String deathReason);
    /**
     * Position is a world name plus x, y and z doubles rather than a Bukkit Location.
     */
    String getWorld();
    void setWorld(String world);
    double getX();
    void setX(double x);
    double getY();
    void setY(double y);
    double getZ();
    void setZ(double z);
}
