/*
 * Lists each supported pet species with its sound text and five mood emojis, and looks a species
 * up from a Bukkit entity type. Each constant is matched to an entity type by having the same
 * name.
 */
package com.torrovo.ai.plugin.pet;

import org.bukkit.entity.EntityType;

public enum PetSpecies {
    /**
     * Arguments are, in order: sound, then the happy, angry, sad, scared and bonding emojis.
     */
    WOLF("Woof 🐶", "🐾", "🐺💢", "🥺", "😰", "💖"),
    CAT("Meow 🐱", "😺", "😾", "😿", "🙀", "💕"),
    HORSE("Neigh 🐴", "🐎", "😤", "😢", "😨", "💝"),
    PARROT("Squawk 🦜", "🦜", "😠", "😞", "😱", "💓"),
    PIG("Oink 🐷", "🐽", "🐷💢", "😭", "😰", "💞"),
    PANDA("Munch 🐼", "🎋", "🐼💢", "🥺", "😰", "💙"),
    FOX("Yip 🦊", "🦊", "🦊💢", "😢", "😨", "💗"),
    RABBIT("Squeak 🐰", "🥕", "😤", "🥺", "😨", "💌"),
    TURTLE("Splash 🐢", "🌊", "😠", "🥺", "😰", "💚"),
    AXOLOTL("Blub 🫧", "👾", "🤬", "🥺", "😰", "💜");

    private final String sound;
    private final String happyEmoji;
    private final String angryEmoji;
    private final String sadEmoji;
    private final String scaredEmoji;
    private final String bondingEmoji;

    PetSpecies(String sound, String happyEmoji, String angryEmoji, String sadEmoji, String scaredEmoji, String bondingEmoji) {
        this.sound = sound;
        this.happyEmoji = happyEmoji;
        this.angryEmoji = angryEmoji;
        this.sadEmoji = sadEmoji;
        this.scaredEmoji = scaredEmoji;
        this.bondingEmoji = bondingEmoji;
    }

    public String getSound() {
        return sound;
    }

    public String getEmoji(String mood) {
        if (mood == null) return "😐";
        // Mood is matched ignoring case, so CAT.getEmoji("Happy") returns "😺"; an unlisted mood
        // such as "bored" falls to the neutral face.
        switch (mood.toLowerCase()) {
            case "happy": return happyEmoji;
            case "angry": return angryEmoji;
            case "sad": return sadEmoji;
            case "scared": return scaredEmoji;
            case "bonding": return bondingEmoji;
            default: return "😐";
        }
    }

    public static PetSpecies fromEntityType(EntityType entityType) {
        try {
            // Matches on the exact constant name, so any entity type not listed above returns
            // null; a null entityType throws a NullPointerException, which is not caught.
            return PetSpecies.valueOf(entityType.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
