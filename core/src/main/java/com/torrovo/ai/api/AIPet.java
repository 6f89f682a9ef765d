package com.torrovo.ai.api;

import java.util.UUID;

/**
 * Copy of a pet's state handed to API users; changing it does not change the pet.
 */
public class AIPet {
    private final String name;
    private final String type;
    private final UUID ownerUuid;
    private String nickname;
    private int bond;
    private int hunger;
    private int level;
    private double health;
    private String mood;
    private String personality;

    public AIPet(String name, String type, UUID ownerUuid) {
        this.name = name;
        this.type = type;
        this.ownerUuid = ownerUuid;
    }

    public void setNickname(String nickname) { this.nickname = nickname; }
    public void setBond(int bond) { this.bond = bond; }
    public void setHunger(int hunger) { this.hunger = hunger; }
    public void setLevel(int level) { this.level = level; }
    public void setHealth(double health) { this.health = health; }
    public void setMood(String mood) { this.mood = mood; }
    public void setPersonality(String personality) { this.personality = personality; }
}
