package com.torrovo.ai.plugin.pet;

import com.torrovo.ai.plugin.pet.data.PetFriendData;

import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;

/**
 * A pet linked to the AI: who owns it, its state and its last known place. PetDataStorage saves
 * and loads every field.
 */
public class Pet {
    public enum Mood { HAPPY, SAD, ANGRY, FURIOUS, NEUTRAL, HUNGRY, TIRED }

    private String petName;
    private String nickname;
    private final EntityType type;
    private final String ownerName;
    private final UUID ownerUuid;
    // A new pet starts alive, calm, full and half bonded, with the health a loaded pet defaults to.
    private String personality = "friendly";
    private int bond = 50;
    private int hunger = 100;
    private Mood mood = Mood.NEUTRAL;
    /**
     * Null until an EntityTameEvent for a linked pet with the same owner and name sets it.
     */
    private Date tamedDate;
    private Date linkedDate = new Date();
    private String lastMessage;
    /**
     * Set to "dead" on death; other code compares it ignoring case, and the hunger timer only
     * touches pets whose status is "alive".
     */
    private String status = "alive";
    /**
     * Counts owner hits less than 60 seconds apart. lastHitTimestamp is in epoch milliseconds, and
     * 0 means no hit yet, so the first hit always starts a new count.
     */
    private int recentHits;
    private long lastHitTimestamp;
    private int level = 1;
    private int xp;
    private double health = 20.0;
    /**
     * May be null; death handling drops items only when it is set.
     */
    private Inventory inventory;
    private boolean deathMessageSent;
    private String deathReason;
    /**
     * Last known place, filled in when the pet dies and used in the death messages.
     */
    private String world;
    private double x;
    private double y;
    private double z;
    // Read from chat threads while commands change them, hence the concurrent collections.
    private final Map<UUID, PetFriendData> petFriends = new ConcurrentHashMap<>();
    private final Set<UUID> allowedInventoryAccess = ConcurrentHashMap.newKeySet();

    public Pet(String petName, EntityType type, String ownerName, UUID ownerUuid) {
        this.petName = petName;
        this.type = type;
        this.ownerName = ownerName;
        this.ownerUuid = ownerUuid;
    }

    /**
     * Matches the pet's name or nickname as a whole word in a chat line, ignoring case.
     */
    public Pattern getMentionPattern() {
        // Both names go through Pattern.quote, so dots or brackets in a name are matched
        // literally. A null or empty nickname leaves only the pet name.
        String names = Pattern.quote(petName) + (nickname != null && !nickname.isEmpty() ? "|" + Pattern.quote(nickname) : "");
        // Lookarounds are used rather than \b so names that begin or end with a symbol still
        // match. "Rex" matches in "hi rex!" but not in "rexy". A new pattern is compiled on every
        // call.
        return Pattern.compile("(?<!\\w)(?:" + names + ")(?!\\w)", Pattern.CASE_INSENSITIVE);
    }

    public String getPetName() { return petName; }
    public void setPetName(String petName) { this.petName = petName; }
    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }
    public EntityType getType() { return type; }
    public String getOwnerName() { return ownerName; }
    public UUID getOwnerUuid() { return ownerUuid; }
    public String getPersonality() { return personality; }
    public void setPersonality(String personality) { this.personality = personality; }
    public int getBond() { return bond; }
    public void setBond(int bond) { this.bond = bond; }
    public int getHunger() { return hunger; }
    public void setHunger(int hunger) { this.hunger = hunger; }
    public Mood getMood() { return mood; }
    public void setMood(Mood mood) { this.mood = mood; }
    public Date getTamedDate() { return tamedDate; }
    public void setTamedDate(Date tamedDate) { this.tamedDate = tamedDate; }
    public Date getLinkedDate() { return linkedDate; }
    public void setLinkedDate(Date linkedDate) { this.linkedDate = linkedDate; }
    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getRecentHits() { return recentHits; }
    public void setRecentHits(int recentHits) { this.recentHits = recentHits; }
    public long getLastHitTimestamp() { return lastHitTimestamp; }
    public void setLastHitTimestamp(long lastHitTimestamp) { this.lastHitTimestamp = lastHitTimestamp; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public int getXp() { return xp; }
    public void setXp(int xp) { this.xp = xp; }
    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public Inventory getInventory() { return inventory; }
    public void setInventory(Inventory inventory) { this.inventory = inventory; }
    public boolean hasDeathMessageBeenSent() { return deathMessageSent; }
    public void setDeathMessageSent(boolean deathMessageSent) { this.deathMessageSent = deathMessageSent; }
    public String getDeathReason() { return deathReason; }
    public void setDeathReason(String deathReason) { this.deathReason = deathReason; }
    public String getWorld() { return world; }
    public void setWorld(String world) { this.world = world; }
    public double getX() { return x; }
    public void setX(double x) { this.x = x; }
    public double getY() { return y; }
    public void setY(double y) { this.y = y; }
    public double getZ() { return z; }
    public void setZ(double z) { this.z = z; }
    /**
     * Returns the live map, so callers change the pet's friends directly.
     */
    public Map<UUID, PetFriendData> getPetFriends() { return petFriends; }
    public Set<UUID> getAllowedInventoryAccess() { return allowedInventoryAccess; }
}
