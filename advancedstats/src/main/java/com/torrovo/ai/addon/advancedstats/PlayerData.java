/*
 * Holds one player's statistics in memory as private mutable fields, reached only through getters
 * and setters that do no checks, increments or derived values. A new object starts every counter
 * at zero and health at 20.0. PlayerDataManager fills it from a per-player YAML file and writes it
 * back, so every field here has a matching key there.
 */
package com.torrovo.ai.addon.advancedstats;

public class PlayerData {
    /**
     * Set from the constructor argument. The manager writes it to the file as playerName, but on
     * load it takes the name from the live player object rather than from the file.
     */
    private String playerName;
    private long timePlayed;
    private int timesJoined;
    /**
     * Starts at 20.0 for a new object. A loaded file without the health key sets it to 0.0,
     * because the manager reads it with getDouble and no default.
     */
    private double health;
    private int timesKilled;
    private int playersKilled;
    private long blocksBroken;
    private long blocksPlaced;
    private long distanceTraveled;
    private int pvpStreak;
    private long totalAfkTime;

    /**
     * The explicit zero assignments repeat Java's defaults for these fields; only health gets a
     * different starting value. The name is not checked for null.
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

    // Getters and Setters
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

    /**
     * These later counters are zeroed at their declarations instead of in the constructor. The
     * effect is the same, because field initializers run before the constructor body on every
     * construction.
     */
    private int arrowsHit = 0;
    private int arrowsShot = 0;
    private int crossbowHits = 0;
    private int crossbowShots = 0;
    /**
     * Damage totals are doubles, so fractional amounts add up without rounding. highestSingleHit
     * is only a stored value, and keeping it a maximum is up to whoever calls its setter.
     */
    private double totalDamageDealt = 0;
    private double totalDamageTaken = 0;
    private double highestSingleHit = 0;
    private int shieldBlocks = 0;
    private int oresMined = 0;
    private int itemsCrafted = 0;
    private int itemsEnchanted = 0;
    private int mobKills = 0;
    private int jumps = 0;
    /**
     * sneakTime and totalChatChars are long, while the neighbouring counters are int, which tops
     * out at 2,147,483,647. The manager reads each one with the matching getLong or getInt.
     */
    private long sneakTime = 0;
    private int totalChats = 0;
    private long totalChatChars = 0;
    /**
     * The three death counters are kept apart from timesKilled, and nothing here keeps their sum
     * equal to it.
     */
    private int deathsByPlayer = 0;
    private int deathsByMob = 0;
    private int deathsByEnvironment = 0;

    /**
     * No accuracy or ratio is computed here. Hits and shots are stored separately, so a caller
     * that divides them must handle zero shots, for example 0 hits over 0 arrows shot.
     */
    public int getArrowsHit() { return arrowsHit; }
    public void setArrowsHit(int arrowsHit) { this.arrowsHit = arrowsHit; }
    public int getArrowsShot() { return arrowsShot; }
    public void setArrowsShot(int arrowsShot) { this.arrowsShot = arrowsShot; }
    public int getCrossbowHits() { return crossbowHits; }
    public void setCrossbowHits(int crossbowHits) { this.crossbowHits = crossbowHits; }
    public int getCrossbowShots() { return crossbowShots; }
    public void setCrossbowShots(int crossbowShots) { this.crossbowShots = crossbowShots; }
    public double getTotalDamageDealt() { return totalDamageDealt; }
    public void setTotalDamageDealt(double totalDamageDealt) { this.totalDamageDealt = totalDamageDealt; }
    public double getTotalDamageTaken() { return totalDamageTaken; }
    public void setTotalDamageTaken(double totalDamageTaken) { this.totalDamageTaken = totalDamageTaken; }
    public double getHighestSingleHit() { return highestSingleHit; }
    public void setHighestSingleHit(double highestSingleHit) { this.highestSingleHit = highestSingleHit; }
    public int getShieldBlocks() { return shieldBlocks; }
    public void setShieldBlocks(int shieldBlocks) { this.shieldBlocks = shieldBlocks; }
    public int getOresMined() { return oresMined; }
    public void setOresMined(int oresMined) { this.oresMined = oresMined; }
    public int getItemsCrafted() { return itemsCrafted; }
    public void setItemsCrafted(int itemsCrafted) { this.itemsCrafted = itemsCrafted; }
    public int getItemsEnchanted() { return itemsEnchanted; }
    public void setItemsEnchanted(int itemsEnchanted) { this.itemsEnchanted = itemsEnchanted; }
    public int getMobKills() { return mobKills; }
    public void setMobKills(int mobKills) { this.mobKills = mobKills; }
    public int getJumps() { return jumps; }
    public void setJumps(int jumps) { this.jumps = jumps; }
    public long getSneakTime() { return sneakTime; }
    public void setSneakTime(long sneakTime) { this.sneakTime = sneakTime; }
    public int getTotalChats() { return totalChats; }
    public void setTotalChats(int totalChats) { this.totalChats = totalChats; }
    public long getTotalChatChars() { return totalChatChars; }
    public void setTotalChatChars(long totalChatChars) { this.totalChatChars = totalChatChars; }
    public int getDeathsByPlayer() { return deathsByPlayer; }
    public void setDeathsByPlayer(int deathsByPlayer) { this.deathsByPlayer = deathsByPlayer; }
    public int getDeathsByMob() { return deathsByMob; }
    public void setDeathsByMob(int deathsByMob) { this.deathsByMob = deathsByMob; }
    public int getDeathsByEnvironment() { return deathsByEnvironment; }
    public void setDeathsByEnvironment(int deathsByEnvironment) { this.deathsByEnvironment = deathsByEnvironment; }
}
