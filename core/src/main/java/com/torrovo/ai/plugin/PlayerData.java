/*
 * Holds one player's statistics and status as plain mutable fields, with a getter and setter for
 * each field plus an inventory setter that keeps nothing. The constructor gives every field a
 * starting value: zero counters, empty lists, health of 20.0, "N/A" for the death and killer
 * strings, not AFK, and the current time as last activity. No member derives one field from
 * another or checks a value, so callers of the setters must keep related fields consistent.
 */
package com.torrovo.ai.plugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;

public class PlayerData {
    private String playerName;
    private long timePlayed;
    private int timesJoined;
    /**
     * The getter hands out this same list object, so commands added through it are stored here
     * directly.
     */
    private List<String> commandsTyped;
    private double health;
    private int timesKilled;
    private int playersKilled;
    /**
     * Nothing in this class limits how many entries the list holds; any cap must be applied by
     * whoever fills it.
     */
    private List<String> lastFiveDeathLocations;
    /**
     * Stored as given and never recomputed from timesKilled and playersKilled, so changing those
     * counts leaves this value unchanged.
     */
    private double kdRatio;
    private long blocksMined;
    private double distanceTraveled;
    private double economyBalance;
    private long longestPlaytime;
    /**
     * Starts at 0 like longestPlaytime, so before any setter runs the lowest value cannot be told
     * apart from an unset one.
     */
    private long lowestPlaytime;
    private long mobsKilled;
    /**
     * The three string fields start at "N/A" rather than null, so they can be printed before any
     * death is recorded.
     */
    private String lastDeathLocation;
    private String killedByPlayer;
    private String killedByBoss;
    private boolean isAFK;
    /**
     * Wall-clock time in epoch milliseconds, as returned by System.currentTimeMillis.
     */
    private long lastActivityTime;

    public PlayerData(String playerName) {
        this.playerName = playerName;
        this.timePlayed = 0;
        this.timesJoined = 0;
        this.commandsTyped = new ArrayList<>();
        this.health = 20.0; // Default max health
        this.timesKilled = 0;
        this.playersKilled = 0;
        this.lastFiveDeathLocations = new ArrayList<>();
        this.kdRatio = 0.0;
        this.blocksMined = 0;
        this.distanceTraveled = 0.0;
        this.economyBalance = 0.0;
        this.longestPlaytime = 0;
        this.lowestPlaytime = 0;
        this.mobsKilled = 0;
        this.lastDeathLocation = "N/A";
        this.killedByPlayer = "N/A";
        this.killedByBoss = "N/A";
        this.isAFK = false;
        // Starts at construction time, not zero, so a new record measures idle time from its
        // creation.
        this.lastActivityTime = System.currentTimeMillis();
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public long getTimePlayed() {
        return timePlayed;
    }

    public void setTimePlayed(long timePlayed) {
        this.timePlayed = timePlayed;
    }

    public int getTimesJoined() {
        return timesJoined;
    }

    public void setTimesJoined(int timesJoined) {
        this.timesJoined = timesJoined;
    }

    public List<String> getCommandsTyped() {
        return commandsTyped;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes the caller makes to that list
     * show up here.
     */
    public void setCommandsTyped(List<String> commandsTyped) {
        this.commandsTyped = commandsTyped;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = health;
    }

    public int getTimesKilled() {
        return timesKilled;
    }

    public void setTimesKilled(int timesKilled) {
        this.timesKilled = timesKilled;
    }

    public int getPlayersKilled() {
        return playersKilled;
    }

    public void setPlayersKilled(int playersKilled) {
        this.playersKilled = playersKilled;
    }

    public List<String> getLastFiveDeathLocations() {
        return lastFiveDeathLocations;
    }

    /**
     * Replaces the whole list reference; the previous list is dropped, not merged.
     */
    public void setLastFiveDeathLocations(List<String> lastFiveDeathLocations) {
        this.lastFiveDeathLocations = lastFiveDeathLocations;
    }

    /**
     * No matching getter or field exists, so the passed inventory has no effect on any other
     * member.
     */
    public void setInventory(List<ItemStack> inventory) {
        // Inventory is not stored in PlayerData
    }

    public double getKdRatio() {
        return kdRatio;
    }

    public void setKdRatio(double kdRatio) {
        this.kdRatio = kdRatio;
    }

    public long getBlocksMined() {
        return blocksMined;
    }

    public void setBlocksMined(long blocksMined) {
        this.blocksMined = blocksMined;
    }

    public double getDistanceTraveled() {
        return distanceTraveled;
    }

    public void setDistanceTraveled(double distanceTraveled) {
        this.distanceTraveled = distanceTraveled;
    }

    public double getEconomyBalance() {
        return economyBalance;
    }

    public void setEconomyBalance(double economyBalance) {
        this.economyBalance = economyBalance;
    }

    public long getLongestPlaytime() {
        return longestPlaytime;
    }

    public void setLongestPlaytime(long longestPlaytime) {
        this.longestPlaytime = longestPlaytime;
    }

    public long getLowestPlaytime() {
        return lowestPlaytime;
    }

    public void setLowestPlaytime(long lowestPlaytime) {
        this.lowestPlaytime = lowestPlaytime;
    }

    public long getMobsKilled() {
        return mobsKilled;
    }

    public void setMobsKilled(long mobsKilled) {
        this.mobsKilled = mobsKilled;
    }

    public String getLastDeathLocation() {
        return lastDeathLocation;
    }

    public void setLastDeathLocation(String lastDeathLocation) {
        this.lastDeathLocation = lastDeathLocation;
    }

    public String getKilledByPlayer() {
        return killedByPlayer;
    }

    public void setKilledByPlayer(String killedByPlayer) {
        this.killedByPlayer = killedByPlayer;
    }

    public String getKilledByBoss() {
        return killedByBoss;
    }

    public void setKilledByBoss(String killedByBoss) {
        this.killedByBoss = killedByBoss;
    }

    public boolean isAFK() {
        return isAFK;
    }

    /**
     * Only flips the flag; lastActivityTime is left untouched and must be updated separately.
     */
    public void setAFK(boolean AFK) {
        isAFK = AFK;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }
}
