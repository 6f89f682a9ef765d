// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, PIG, COW, SHEEP, CHICKEN, WOLF, CAT, PARROT, HORSE, DONKEY, MULE,
    LLAMA, PANDA, FOX, RABBIT, TURTLE, AXOLOTL, VILLAGER, ARROW, DROPPED_ITEM;

    /** The types whose entities are Tameable in the game. */
    public boolean isTameable() {
        return switch (this) {
            case WOLF, CAT, PARROT, HORSE, DONKEY, MULE, LLAMA -> true;
            default -> false;
        };
    }
}
