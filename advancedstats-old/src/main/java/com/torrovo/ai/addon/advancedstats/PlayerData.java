/*
 * Plain mutable holder for one player's counters. PlayerDataManager fills it from the player's
 * YAML file, and the addon's event handlers and minute task change it. A new instance starts with
 * every counter at zero and health at 20.0, and a player without a file gets exactly that.
 */
package com.torrovo.ai.addon.advancedstats;

/**
 * Represents a player's statistics.
 */
public class PlayerData {

    private String playerName;
    /**
     * Minutes spent online while not AFK; the update task adds one per minute.
     */
    private long timePlayed;
    private int timesJoined;
    /**
     * Last health recorded by a damage event, not the player's live health.
     */
    private double health;
    /**
     * Deaths of this player from any cause; shown as deaths and used as the divisor of kd.
     */
    private int timesKilled;
    /**
     * Kills credited when this player is reported as the killer; shown as kills.
     */
    private int playersKilled;
    private long blocksBroken;
    private long blocksPlaced;
    /**
     * Sum of whole horizontal blocks; the addon carries the part of a block not yet added over to
     * the next move event.
     */
    private long distanceTraveled;
    /**
     * Kills since this player's last death; any death resets it to 0.
     */
    private int pvpStreak;
    private long totalAfkTime; // in minutes

    /**
     * Only the name comes from the caller; every other field gets its starting value.
     */
    public PlayerData(String playerName) {
        this.playerName = playerName;
        this.timePlayed = 0;
        this.timesJoined = 0;
        this.health = 20.0;
        this.timesKilled = 0;
        this.playersKilled = 0;
        this.blocksBroken = 0;
        this.blocksPlaced = 0;
        this.distanceTraveled = 0;
        this.pvpStreak = 0;
        this.totalAfkTime = 0;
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

    public long getBlocksBroken() {
        return blocksBroken;
    }

    public void setBlocksBroken(long blocksBroken) {
        this.blocksBroken = blocksBroken;
    }

    public long getBlocksPlaced() {
        return blocksPlaced;
    }

    public void setBlocksPlaced(long blocksPlaced) {
        this.blocksPlaced = blocksPlaced;
    }

    public long getDistanceTraveled() {
        return distanceTraveled;
    }

    public void setDistanceTraveled(long distanceTraveled) {
        this.distanceTraveled = distanceTraveled;
    }

    public int getPvpStreak() {
        return pvpStreak;
    }

    public void setPvpStreak(int pvpStreak) {
        this.pvpStreak = pvpStreak;
    }

    public long getTotalAfkTime() {
        return totalAfkTime;
    }

    public void setTotalAfkTime(long totalAfkTime) {
        this.totalAfkTime = totalAfkTime;
    }
}
