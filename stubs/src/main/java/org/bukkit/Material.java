// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, SAND, GRAVEL, OAK_LOG, OAK_PLANKS, GLASS, TORCH, CRAFTING_TABLE, FURNACE, CHEST,
    COAL_ORE, IRON_ORE, COPPER_ORE, GOLD_ORE, REDSTONE_ORE, LAPIS_ORE, DIAMOND_ORE, EMERALD_ORE,
    DEEPSLATE_COAL_ORE, DEEPSLATE_IRON_ORE, DEEPSLATE_COPPER_ORE, DEEPSLATE_GOLD_ORE, DEEPSLATE_REDSTONE_ORE,
    DEEPSLATE_LAPIS_ORE, DEEPSLATE_DIAMOND_ORE, DEEPSLATE_EMERALD_ORE, NETHER_GOLD_ORE, NETHER_QUARTZ_ORE, ANCIENT_DEBRIS,
    COAL, DIAMOND, EMERALD, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, STICK, STRING, FEATHER, LEATHER, BONE, WHEAT, WHEAT_SEEDS,
    BAMBOO, SEAGRASS, NAME_TAG, LEAD, SADDLE, SHIELD, BOW, CROSSBOW, ARROW, WOODEN_SWORD, IRON_SWORD, DIAMOND_SWORD, IRON_PICKAXE,
    DIAMOND_PICKAXE, IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS, ENCHANTED_BOOK, BOOK,
    APPLE(true), GOLDEN_APPLE(true), BREAD(true), COOKIE(true), CAKE, MELON_SLICE(true), CARROT(true), GOLDEN_CARROT(true),
    POTATO(true), BAKED_POTATO(true), BEETROOT(true), SWEET_BERRIES(true), BEEF(true), COOKED_BEEF(true), PORKCHOP(true),
    COOKED_PORKCHOP(true), CHICKEN(true), COOKED_CHICKEN(true), MUTTON(true), COOKED_MUTTON(true), RABBIT(true),
    COOKED_RABBIT(true), COD(true), COOKED_COD(true), SALMON(true), COOKED_SALMON(true), TROPICAL_FISH(true),
    ROTTEN_FLESH(true), SPIDER_EYE(true), PUMPKIN_PIE(true), MUSHROOM_STEW(true), TROPICAL_FISH_BUCKET;

    private final boolean edible;

    Material() { this(false); }

    Material(boolean edible) { this.edible = edible; }

    public boolean isEdible() { return edible; }

    public static Material matchMaterial(String name) {
        try {
            // Unlike Bukkit, spaces are not turned into underscores, so "diamond ore" gives null
            // here, and "MINECRAFT:" is removed anywhere in the name, not just as a prefix.
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT).replace("MINECRAFT:", ""));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
