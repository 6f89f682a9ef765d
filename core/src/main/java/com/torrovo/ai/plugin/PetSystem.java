/*
 * Connects pets to the public API and to AI chat. The read methods copy internal Pet objects into
 * new AIPet snapshots. The setPet*ForAPI methods look a pet up by player and name and change it in
 * place, and do nothing when the pet manager or the pet is absent. getPetAIResponse builds a
 * role-play prompt from the pet's state and the speaker's relation to the owner. It then tries the
 * speaker's USING key, then their other ACTIVE keys, then the global ACTIVE keys when allowed, and
 * returns the first reply. A global pets toggle is read from and saved to the features config.
 */
package com.torrovo.ai.plugin;

import com.torrovo.ai.api.AIPet;
import com.torrovo.ai.plugin.managers.PlayerApiKeyManager;
import com.torrovo.ai.plugin.pet.Pet;
import com.torrovo.ai.plugin.pet.PetManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

public class PetSystem {

    private final NSRAIPlugin plugin;
    /**
     * Holds the default false until loadSettings runs.
     */
    private boolean petsEnabled;

    public PetSystem(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    public void loadSettings() {
        // Defaults to true when the features config has no global-toggles.pets entry.
        this.petsEnabled = plugin.getFeaturesConfig().getBoolean("global-toggles.pets", true);
    }

    public boolean isPetsEnabled() {
        return petsEnabled;
    }

    public void setPetsEnabled(boolean petsEnabled) {
        this.petsEnabled = petsEnabled;
        // Writes the change to the features config and saves it at once, so it is kept across a
        // later loadSettings.
        plugin.getFeaturesConfig().set("global-toggles.pets", petsEnabled);
        plugin.saveFeaturesConfig();
    }

    // Pet facade methods
    public AIPet getPetForAPI(Player player, String name) {
        PetManager petManager = plugin.getPetManager();
        if (petManager == null) {
            return null;
        }
        // A pet that is not found reaches convertToAIPet as null and comes back as null.
        return convertToAIPet(petManager.getPet(player, name));
    }

    public List<AIPet> getPlayerPetsForAPI(Player player) {
        PetManager petManager = plugin.getPetManager();
        if (petManager == null) {
            return new ArrayList<>();
        }

        // Only pets currently in the manager's loaded map are listed; a player with no loaded pets
        // gets an empty list.
        Map<String, Pet> pets = petManager.getLoadedPets().get(player.getUniqueId());
        if (pets == null) {
            return new ArrayList<>();
        }

        // Each element is a separate AIPet copy, so pet state is changed through the setPet*ForAPI
        // methods rather than through the returned objects.
        return pets.values().stream()
                .map(this::convertToAIPet)
                .collect(Collectors.toList());
    }

    public void setPetBondForAPI(Player player, String name, int bond) {
        Pet pet = resolvePet(player, name);
        if (pet != null) {
            pet.setBond(bond);
        }
    }

    public void setPetMoodForAPI(Player player, String name, String mood) {
        Pet pet = resolvePet(player, name);
        if (pet != null) {
            try {
                // The name is upper-cased before lookup, so "happy" selects HAPPY; a name that is
                // not a Mood constant leaves the pet's mood unchanged.
                pet.setMood(Pet.Mood.valueOf(mood.toUpperCase()));
            } catch (IllegalArgumentException ignored) {
                // Invalid mood name, ignore
            }
        }
    }

    public void setPetHungerForAPI(Player player, String name, int hunger) {
        Pet pet = resolvePet(player, name);
        if (pet != null) {
            pet.setHunger(hunger);
        }
    }

    public void setPetLevelForAPI(Player player, String name, int level) {
        Pet pet = resolvePet(player, name);
        if (pet != null) {
            pet.setLevel(level);
        }
    }

    public void setPetHealthForAPI(Player player, String name, double health) {
        Pet pet = resolvePet(player, name);
        if (pet != null) {
            pet.setHealth(health);
        }
    }

    /**
     * Throws IOException only if the code it calls throws one directly; failures from individual
     * keys are caught and turned into the fallback text described at the end.
     */
    public String getPetAIResponse(Pet pet, Player owner, Player interactingPlayer, String message) throws IOException {
        // Build pet personality and context for AI
        String petName = pet.getNickname() != null ? pet.getNickname() : pet.getPetName();
        // When owner is null, the stored owner name is used, and the owner-conversation branch
        // below cannot match.
        String ownerName = owner != null ? owner.getName() : pet.getOwnerName();
        String interactingPlayerName = interactingPlayer.getName();

        // Create the prompt with pet's personality and context
        String prompt = "You are a " + pet.getPersonality() + " " + pet.getType().name().toLowerCase() +
                " named " + petName + ". Your owner is " + ownerName + ". " +
                "Your current mood is " + pet.getMood() + " and your bond level is " + pet.getBond() + " out of 100.";

        // There are three prompt variants: the owner, matched by UUID; a player listed in the
        // pet's friends map, whose relationship text is included; and anyone else.
        if (owner != null && interactingPlayer.getUniqueId().equals(owner.getUniqueId())) {
            prompt += "\n\nRespond to the following message from your owner, " + ownerName + ", as if you are the pet. Keep your response short and in character. Do not include the pet sound in your response:";
            prompt += "\n\nOwner: " + message;
            prompt += "\n" + petName + ": ";
        } else if (pet.getPetFriends().containsKey(interactingPlayer.getUniqueId())) {
            String relationship = pet.getPetFriends().get(interactingPlayer.getUniqueId()).getRelationship();
            prompt += "\n\n" + interactingPlayerName + " is a " + relationship + " of your owner, " + ownerName + ". " +
                    "Respond to " + interactingPlayerName + "'s message as if you are the pet, acknowledging their relationship to your owner. Keep your response short and in character. Do not include the pet sound in your response:";
            prompt += "\n\n" + interactingPlayerName + ": " + message;
            prompt += "\n" + petName + ": ";
        } else {
            prompt += "\n\nRespond to the following message from " + interactingPlayerName + " as if you are the pet. Keep your response short and in character. Do not include the pet sound in your response:";
            prompt += "\n\n" + interactingPlayerName + ": " + message;
            prompt += "\n" + petName + ": ";
        }

        // Bond above 75 adds warmth and below 25 adds coldness, while 25 to 75 adds nothing. Like
        // the mood line, this sentence is appended after the trailing petName label.
        if (pet.getBond() > 75) {
            prompt += " You are very affectionate towards your owner and their friends.";
        } else if (pet.getBond() < 25) {
            prompt += " You are cold and distant towards your owner and others.";
        }

        // Exactly one mood sentence is added; a Mood value not listed here adds none.
        if (pet.getMood() == Pet.Mood.HAPPY) {
            prompt += " You are happy, so your responses should be enthusiastic and friendly. Use happy emojis like ❤️ and 😊.";
        } else if (pet.getMood() == Pet.Mood.SAD) {
            prompt += " You are sad, so your responses should be short and withdrawn. Use sad emojis like 😔.";
        } else if (pet.getMood() == Pet.Mood.ANGRY) {
            prompt += " You are angry, so your responses should be short and grumpy. Use angry emojis like 😡.";
        } else if (pet.getMood() == Pet.Mood.FURIOUS) {
            prompt += " You are furious! Your responses should be very short, sharp, and angry. Use angry emojis like 😡.";
        } else if (pet.getMood() == Pet.Mood.NEUTRAL) {
            prompt += " You are feeling neutral, so your responses should be calm and balanced.";
        } else if (pet.getMood() == Pet.Mood.HUNGRY) {
            prompt += " You are hungry, so your responses might hint at wanting food.";
        } else if (pet.getMood() == Pet.Mood.TIRED) {
            prompt += " You are tired, so your responses should be sleepy and short. Use sleepy emojis like 😪.";
        }

        String response = null;
        boolean success = false;

        // Both flags are read once, and they decide whether the global keys are tried and which
        // fallback text is returned.
        boolean playerHasKeys = plugin.getPlayerApiKeyManager().hasApiKeys(interactingPlayer.getUniqueId());
        boolean fallbackEnabled = plugin.getPlayerApiKeyManager().isFallbackEnabled(interactingPlayer.getUniqueId());

        // Try player keys first
        if (playerHasKeys) {
            // Iterate over a copy of the player's keys
            ArrayList<PlayerApiKeyManager.ApiKey> playerKeys = new ArrayList<>(plugin.getPlayerApiKeyManager().getAllKeys(interactingPlayer));
            // The key the player last used successfully, marked USING, is tried before any other;
            // at most one such key is used here.
            PlayerApiKeyManager.ApiKey usingKey = playerKeys.stream()
                    .filter(k -> k.getStatus() == PlayerApiKeyManager.ApiKey.KeyStatus.USING)
                    .findFirst()
                    .orElse(null);

            if (usingKey != null) {
                try {
                    // The player key is wrapped in a temporary ApiKeyManager.ApiKey with the same
                    // key, provider and model, so callAppropriateApi accepts it. Status changes
                    // from errors go to usingKey through handlePlayerApiError, not to this
                    // temporary object.
                    ApiKeyManager.ApiKey tempKey = new ApiKeyManager.ApiKey(usingKey.getApiKey());
                    tempKey.setType(ApiKeyManager.ApiKey.Type.fromString(usingKey.getProvider().name()));
                    tempKey.setModel(usingKey.getModel());
                    response = plugin.callAppropriateApi(interactingPlayer, prompt, tempKey, true);
                    // Usage is counted only after the call returns without an exception.
                    usingKey.incrementUsageCount();
                    success = true;
                } catch (IOException e) {
                    usingKey.incrementFallbackCount();
                    plugin.handlePlayerApiError(interactingPlayer, usingKey, e);
                    success = false;
                }
            }

            if (!success) {
                for (PlayerApiKeyManager.ApiKey pKey : playerKeys) {
                    // Only ACTIVE keys are tried; the failed USING key was handled above and is
                    // skipped here. isOverloaded sets a key whose cooldown has run out back to ACTIVE.
                    if (plugin.getOverloadedKeyManager().isOverloaded(pKey) || pKey.getStatus() != PlayerApiKeyManager.ApiKey.KeyStatus.ACTIVE) continue;
                    try {
                        // The key is set to USING before the call, so after a success it stays
                        // USING and is chosen first by the next request.
                        pKey.setStatus(PlayerApiKeyManager.ApiKey.KeyStatus.USING);
                        ApiKeyManager.ApiKey tempKey = new ApiKeyManager.ApiKey(pKey.getApiKey());
                        tempKey.setType(ApiKeyManager.ApiKey.Type.fromString(pKey.getProvider().name()));
                        tempKey.setModel(pKey.getModel());
                        response = plugin.callAppropriateApi(interactingPlayer, prompt, tempKey, true);
                        pKey.incrementUsageCount();
                        success = true;
                        break;
                    } catch (IOException e) {
                        pKey.incrementFallbackCount();
                        plugin.handlePlayerApiError(interactingPlayer, pKey, e);
                    }
                }
            }
        }

        // Fallback to global keys
        if (!success && (!playerHasKeys || fallbackEnabled)) {
            // Iterate over a copy of the global keys
            ArrayList<ApiKeyManager.ApiKey> globalKeys = new ArrayList<>(plugin.getApiKeyManager().getApiKeys());
            for (ApiKeyManager.ApiKey gKey : globalKeys) {
                // Skips keys marked overloaded by earlier 429 or 5xx failures until their cooldown has run out.
                if (plugin.getOverloadedKeyManager().isOverloaded(gKey) || gKey.getStatus() != ApiKeyManager.ApiKey.KeyStatus.ACTIVE) {
                    continue;
                }
                try {
                    // Global keys are passed directly, so any status changes made during the call
                    // or by logGlobalApiError apply to the shared key objects.
                    response = plugin.callAppropriateApi(interactingPlayer, prompt, gKey, true);
                    success = true;
                    break;
                } catch (IOException e) {
                    gKey.incrementFallbackCount();
                    plugin.logGlobalApiError(gKey, e);
                }
            }
        }

        // For example, a player whose keys all fail with fallback off gets "(Personal API key
        // failed)". With fallback on, or with no keys at all, a failure of every global key gives
        // "(No API key available)".
        if (success) {
            return response;
        } else if (playerHasKeys && !fallbackEnabled) {
            return "(Personal API key failed)";
        } else {
            return "(No API key available)";
        }
    }

    private Pet resolvePet(Player player, String name) {
        PetManager petManager = plugin.getPetManager();
        // Returns null when the pet manager is absent or the pet is not found, and the setters
        // treat both the same way.
        return petManager != null ? petManager.getPet(player, name) : null;
    }

    /**
     * Copies name, type, owner, nickname, bond, hunger, level, health, mood name and personality
     * into a new AIPet; a null pet gives null.
     */
    private AIPet convertToAIPet(Pet pet) {
        if (pet == null) {
            return null;
        }

        AIPet apiPet = new AIPet(pet.getPetName(), pet.getType().name(), pet.getOwnerUuid());
        apiPet.setNickname(pet.getNickname());
        apiPet.setBond(pet.getBond());
        apiPet.setHunger(pet.getHunger());
        apiPet.setLevel(pet.getLevel());
        apiPet.setHealth(pet.getHealth());
        apiPet.setMood(pet.getMood().name());
        apiPet.setPersonality(pet.getPersonality());

        return apiPet;
    }

    /**
     * Get relationship-specific tone for AI responses
     */
    private String getRelationshipTone(int bond, String relationship) {
        // The thresholds are inclusive lower bounds: bond 80 gets the warmest text, 79 to 50 the
        // friendly text, 49 to 30 the cautious text, and anything below 30 the wary text.
        if (bond >= 80) {
            return "You love and trust them almost as much as your owner. Be warm and playful with them.";
        } else if (bond >= 50) {
            return "You like them and feel safe around them. Show friendly affection.";
        } else if (bond >= 30) {
            return "You are friendly but cautious. Warm up slowly.";
        } else {
            return "You remain wary and reserved around them despite their relationship to your owner.";
        }
    }
}
