/*
 * Tracks each loaded pet's stats and routes player chat to pets. The constructor starts a
 * repeating task that lowers hunger and sets health and mood from it. The event handlers react to
 * chat mentions, deaths, hits from the owner, feeding, low health and taming, and change the Pet
 * before calling savePet on the PetManager. Pets are found in the manager's loaded map, keyed by
 * owner UUID, or by the entity's custom name. Chat replies are built on an async task and then
 * handed back to the main thread through the scheduler before they are sent and saved.
 */
package com.torrovo.ai.plugin.pet;

import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.util.MarkdownFormatter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Listens for Minecraft events to manage pet behavior, interactions, and state changes.
 */
public class PetListener implements Listener {

    private final NSRAIPlugin plugin;
    private final PetManager petManager;
    /**
     * Holds the running timer so that a restart can cancel it first and only one decay loop runs
     * per listener.
     */
    private BukkitTask updateTask;
    /**
     * SimpleDateFormat is not thread-safe, and generatePetResponse runs on async worker threads,
     * so each thread gets its own formatter. The pattern gives a two-digit day, the full month
     * name and a four-digit year.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormatter = ThreadLocal.withInitial(() -> new SimpleDateFormat("dd MMMM yyyy"));

    /**
     * Starting the timer here means every new listener instance starts its own decay task.
     */
    public PetListener(NSRAIPlugin plugin, PetManager petManager) {
        this.plugin = plugin;
        this.petManager = petManager;
        startPetUpdateTask();
    }

    // Every 1200 ticks, living pets get hungrier and their health and mood follow their hunger.
    private void startPetUpdateTask() {
        // Cancelling first keeps a second call from leaving two timers that would each decay the
        // same pets.
        if (updateTask != null) {
            updateTask.cancel();
        }
        // The first run comes after a 1200-tick delay and then repeats every 1200 ticks on the
        // main thread.
        updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                // This covers every loaded pet of every owner, whether or not the owner is online.
                for (Map<String, Pet> playerPets : petManager.getLoadedPets().values()) {
                    for (Pet pet : playerPets.values()) {
                        // Null entries are skipped, and only status "alive" (any case) changes, so
                        // dead pets keep their last stats.
                        if (pet != null && pet.getStatus().equalsIgnoreCase("alive")) {
                            // Hunger never drops below 0. For example, hunger 10 becomes 9, which
                            // is below 10, so health also drops by 0.5 in the same run.
                            pet.setHunger(Math.max(0, pet.getHunger() - 1));
                            // Health only changes at the extremes: starving pets lose 0.5 down to
                            // 0, and well-fed pets (hunger above 80) gain 0.1 up to 20. A pet at
                            // health 19.95 reaches min(20, 20.05) = 20. Hunger from 10 to 80
                            // leaves health unchanged.
                            if (pet.getHunger() < 10) {
                                pet.setHealth(Math.max(0, pet.getHealth() - 0.5));
                            } else if (pet.getHunger() > 80 && pet.getHealth() < 20) {
                                pet.setHealth(Math.min(20, pet.getHealth() + 0.1));
                            }
                            // Hunger is checked before health, so a pet at hunger 15 and health 5
                            // becomes HUNGRY, not SAD.
                            if (pet.getHunger() < 20) {
                                pet.setMood(Pet.Mood.HUNGRY);
                            } else if (pet.getHealth() < 10) {
                                pet.setMood(Pet.Mood.SAD);
                            } else {
                                pet.setMood(Pet.Mood.NEUTRAL);
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 1200L, 1200L);
    }

    /**
     * Finds the pet mentioned earliest in the message among the speaker's own pets and the pets
     * whose friend list holds the speaker, then answers as that pet. The original chat line is
     * hidden or left to broadcast depending on the case.
     */
    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        String message = event.getMessage();
        List<MentionedPet> mentionedPets = new ArrayList<>();

        // The speaker's own pets are checked first, which matters when two mentions start at the
        // same offset.
        Map<String, Pet> playerPets = petManager.getLoadedPets().get(player.getUniqueId());
        if (playerPets != null) {
            for (Pet pet : playerPets.values()) {
                checkMention(pet, message, mentionedPets);
            }
        }

        // The owner check keeps the speaker's own pets from being added a second time in this
        // pass.
        for (Map<String, Pet> otherPets : petManager.getLoadedPets().values()) {
            for (Pet pet : otherPets.values()) {
                if (!pet.getOwnerUuid().equals(player.getUniqueId()) && pet.getPetFriends().containsKey(player.getUniqueId())) {
                    checkMention(pet, message, mentionedPets);
                }
            }
        }

        // With no mention the handler ends and the chat is left untouched.
        if (mentionedPets.isEmpty()) {
            return;
        }

        // List.sort is stable, so the lowest offset wins and ties keep insertion order (own pets
        // first). In "Rex and Bella", Rex at offset 0 is chosen.
        mentionedPets.sort(Comparator.comparingInt(MentionedPet::getIndex));
        Pet firstMentionedPet = mentionedPets.get(0).getPet();
        // A non-null nickname is used even when it is empty.
        final String petDisplayName = (firstMentionedPet.getNickname() != null) ? firstMentionedPet.getNickname() : firstMentionedPet.getPetName();

        // A dead pet only answers its owner, and only while its death-message flag is false. Any
        // other speaker gets nothing, and the chat line still broadcasts.
        if (firstMentionedPet.getStatus().equalsIgnoreCase("dead")) {
            if (firstMentionedPet.getOwnerUuid().equals(player.getUniqueId()) && !firstMentionedPet.hasDeathMessageBeenSent()) {
                String deathMessage = plugin.colorize("&b<" + petDisplayName + ">: &fHey my friend, I am no more now because of " + firstMentionedPet.getDeathReason() + ". Last time I was on " + firstMentionedPet.getWorld() + ", X: " + String.format("%.1f", firstMentionedPet.getX()) + ", Y: " + String.format("%.1f", firstMentionedPet.getY()) + ", Z: " + String.format("%.1f", firstMentionedPet.getZ()) + ". See you in next gen. Love you my friend, you are my world, I lost my world. 😭");
                player.sendMessage(deathMessage);

                // The flag change, name releases, removal and save run as one main-thread task
                // after the farewell is sent from the chat thread.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    firstMentionedPet.setDeathMessageSent(true);
                    if (firstMentionedPet.getNickname() != null && !firstMentionedPet.getNickname().isEmpty()) {
                        plugin.getReservedNicknameManager().releaseNickname(firstMentionedPet.getNickname());
                    }
                    plugin.getReservedNicknameManager().releaseNickname(firstMentionedPet.getPetName());
                    petManager.removePetFromMemory(firstMentionedPet.getOwnerUuid(), firstMentionedPet.getPetName());
                    petManager.savePet(firstMentionedPet);
                });
            }
            event.setCancelled(false);
            return;
        }

        // A speaker who is neither owner nor friend gets only the species sound followed by dots,
        // or just the dots when no species matches, and the message is hidden from everyone else.
        if (!(firstMentionedPet.getOwnerUuid().equals(player.getUniqueId()) || firstMentionedPet.getPetFriends().containsKey(player.getUniqueId()))) {
            event.setCancelled(true);
            PetSpecies species = PetSpecies.fromEntityType(firstMentionedPet.getType());
            String sound = (species != null) ? species.getSound() : "";
            player.sendMessage(plugin.colorize("&b<" + petDisplayName + ">: &f" + sound + "..."));
            return;
        }

        // The message is not cancelled here, so the chat line still goes out publicly along with
        // the nickname hint.
        if (firstMentionedPet.getNickname() == null || firstMentionedPet.getNickname().isEmpty()) {
            player.sendMessage(ChatColor.RED + "Your pet, " + firstMentionedPet.getPetName() + ", needs a nickname before you can talk to it. Use /ai pet nickname <nickname>");
            return;
        }

        // Cancelling the broadcast and echoing the line back only to the speaker keeps the
        // conversation private to them.
        event.setCancelled(true);
        String formattedPlayerMessage = plugin.colorize("&7<" + player.getName() + ">: " + message);
        player.sendMessage(formattedPlayerMessage);
        
        // The player's line is logged under owner and pet name before the reply exists.
        petManager.getPetDataStorage().logChatMessage(firstMentionedPet.getOwnerName(), firstMentionedPet.getPetName(), player.getName(), message);
        
        // The reply is generated off the main thread. The owner lookup may be null when the owner
        // is offline, and it is passed on as is.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            Player petOwner = Bukkit.getPlayer(firstMentionedPet.getOwnerUuid());
            String response = generatePetResponse(firstMentionedPet, petOwner, player, message);
            PetSpecies species = PetSpecies.fromEntityType(firstMentionedPet.getType());
            String sound = (species != null) ? species.getSound() : "";
            // The Markdown is converted with "&f" as the base colour before colorize turns the
            // codes into chat colours.
            String formattedResponse = MarkdownFormatter.format(response, "&f");
            String formattedPetMessage = plugin.colorize("&b<" + petDisplayName + ">: &f" + sound + " " + formattedResponse);

            // Sending, logging, storing the last message and saving happen back on the main
            // thread. The log and lastMessage keep the raw response, not the formatted one.
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                player.sendMessage(formattedPetMessage);
                petManager.getPetDataStorage().logChatMessage(firstMentionedPet.getOwnerName(), firstMentionedPet.getPetName(), petDisplayName, sound + " " + response);
                firstMentionedPet.setLastMessage(sound + " " + response);
                petManager.savePet(firstMentionedPet);
            });
        });
    }

    /**
     * Turns the death of the entity that matches a registered pet into a dead-pet record with its
     * cause, place and a renamed data folder.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        LivingEntity petEntity = event.getEntity();
        String customName = petEntity.getCustomName();
        if (customName == null || customName.isEmpty()) {
            return;
        }

        // The flag check stops a pet that was already marked as having sent its death message from
        // being handled again.
        Pet pet = petManager.findPetByName(customName);
        if (pet == null || pet.hasDeathMessageBeenSent()) {
            return;
        }
        // Another mob with the pet's name is not the pet: the type must match and a tameable mob
        // must be tamed by the pet's owner.
        if (petEntity.getType() != pet.getType() || (petEntity instanceof Tameable tameable
                && (tameable.getOwner() == null || !tameable.getOwner().getUniqueId().equals(pet.getOwnerUuid())))) {
            return;
        }

        Player owner = Bukkit.getPlayer(pet.getOwnerUuid());
        String deathReason = "unknown causes";
        // The damage cause name is lowercased and underscores become spaces, so ENTITY_EXPLOSION
        // becomes "entity explosion". With no recorded cause the text stays "unknown causes".
        if (event.getEntity().getLastDamageCause() != null) {
            deathReason = event.getEntity().getLastDamageCause().getCause().name().toLowerCase().replace("_", " ");
        }

        if (petEntity.getLocation().getWorld() != null) {
            pet.setWorld(petEntity.getLocation().getWorld().getName());
        } else {
            pet.setWorld("unknown");
        }
        pet.setX(petEntity.getLocation().getX());
        pet.setY(petEntity.getLocation().getY());
        pet.setZ(petEntity.getLocation().getZ());
        pet.setStatus("dead");
        pet.setDeathReason(deathReason);
        // The owner is told here if online, so the flag is set now and the chat handler's farewell
        // branch will skip this pet. An offline owner is not told here.
        pet.setDeathMessageSent(true);

        // Items are dropped at the death spot and the inventory is cleared, so the saved record
        // carries none.
        if (pet.getInventory() != null) {
            for (ItemStack item : pet.getInventory().getContents()) {
                if (item != null) {
                    petEntity.getWorld().dropItemNaturally(petEntity.getLocation(), item);
                }
            }
            pet.getInventory().clear();
        }

        String petDisplayName = (pet.getNickname() != null) ? pet.getNickname() : pet.getPetName();
        // Pigs get their own line instead of the farewell, and in both cases only an online owner
        // receives it.
        if (pet.getType() == EntityType.PIG) {
            String deathMessage = plugin.colorize("&d" + petDisplayName + " never dies! 👑");
            if (owner != null) {
                owner.sendMessage(deathMessage);
            }
        } else if (owner != null) {
            String lastLocation = String.format("World: %s, X: %.1f, Y: %.1f, Z: %.1f", pet.getWorld(), pet.getX(), pet.getY(), pet.getZ());
            String deathMessage = plugin.colorize("&b<" + petDisplayName + ">: &fHey my friend, I am no more now because of " + deathReason + ". Last time I was on " + lastLocation + ". See you in next gen. 🐾");
            owner.sendMessage(deathMessage);
        }

        // An empty nickname is not released, but the pet name always is.
        if (pet.getNickname() != null && !pet.getNickname().isEmpty()) {
            plugin.getReservedNicknameManager().releaseNickname(pet.getNickname());
        }
        plugin.getReservedNicknameManager().releaseNickname(pet.getPetName());
        String lastLocation = String.format("World: %s, X: %.1f, Y: %.1f, Z: %.1f", pet.getWorld(), pet.getX(), pet.getY(), pet.getZ());
        petManager.getPetDataStorage().logPetDeath(pet.getPetName(), pet.getOwnerName(), deathReason, lastLocation);
        // The pet leaves memory under its old name, gets a unique dead-pet folder name, and is
        // saved with that new name set. Only after that save is the old folder deleted.
        String oldPetName = pet.getPetName();
        petManager.removePetFromMemory(pet.getOwnerUuid(), oldPetName);
        String newDeadPetName = petManager.getPetDataStorage().getUniqueDeadPetFolderName(pet.getOwnerName(), oldPetName);
        pet.setPetName(newDeadPetName);
        petManager.savePet(pet);
        petManager.getPetDataStorage().deletePetDataFolder(pet.getOwnerName(), oldPetName);
    }

    /**
     * Counts only the owner's hits on a tamed pet and escalates mood and bond loss with repeated
     * hits.
     */
    @EventHandler
    public void onPetDamaged(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Tameable) || !(event.getDamager() instanceof Player)) return;
        Tameable petEntity = (Tameable) event.getEntity();
        Player player = (Player) event.getDamager();
        if (!petEntity.isTamed() || petEntity.getOwner() == null || !petEntity.getOwner().getUniqueId().equals(player.getUniqueId())) return;
        Pet pet = petManager.getPet(player, petEntity.getCustomName());
        if (pet == null) return;

        long currentTime = System.currentTimeMillis();
        // The window runs from the previous hit, not the first one, so hits 50 seconds apart keep
        // counting up (1, 2, 3...) with no reset.
        if (currentTime - pet.getLastHitTimestamp() > 60000) {
            pet.setRecentHits(0);
        }
        pet.setRecentHits(pet.getRecentHits() + 1);
        pet.setLastHitTimestamp(currentTime);
        // This lowers the stored health, floored at 0. The entity's real health is handled by the
        // game separately.
        pet.setHealth(Math.max(0, pet.getHealth() - event.getFinalDamage()));

        // Hits 1–2 give SAD and −5 bond, hits 3–4 give ANGRY and −10, and hit 5 onward gives
        // FURIOUS and −15, with bond floored at 0. A pet with bond 12 on its third hit ends at 2.
        if (pet.getRecentHits() <= 2) {
            pet.setMood(Pet.Mood.SAD);
            pet.setBond(Math.max(0, pet.getBond() - 5));
            player.sendMessage(ChatColor.RED + "Your pet looks sad because you hurt it.");
        } else if (pet.getRecentHits() <= 4) {
            pet.setMood(Pet.Mood.ANGRY);
            pet.setBond(Math.max(0, pet.getBond() - 10));
            player.sendMessage(ChatColor.RED + "Your pet is getting angry!");
        } else {
            pet.setMood(Pet.Mood.FURIOUS);
            pet.setBond(Math.max(0, pet.getBond() - 15));
            player.sendMessage(ChatColor.DARK_RED + "Your pet is furious! You should probably stop.");
        }
        petManager.savePet(pet);
    }

    @EventHandler
    public void onPlayerInteractWithPet(PlayerInteractEntityEvent event) {
        if (!(event.getRightClicked() instanceof Tameable)) return;
        Player player = event.getPlayer();
        Tameable petEntity = (Tameable) event.getRightClicked();

        // The owner must be a Player instance, because that object is needed for the getPet
        // lookup.
        if (!petEntity.isTamed() || !(petEntity.getOwner() instanceof Player)) return;
        // Access rules are left to canInteract.
        Pet pet = petManager.getPet((Player) petEntity.getOwner(), petEntity.getCustomName());
        if (pet == null || !petManager.canInteract(pet, player.getUniqueId())) return;

        ItemStack itemInHand = player.getInventory().getItemInMainHand();
        // Any edible item counts, and each click adds 2 bond and 10 hunger, both capped at 100
        // (hunger 95 becomes 100). The item is not used up here, and the event is not cancelled.
        if (isFoodItem(itemInHand.getType())) {
            pet.setBond(Math.min(100, pet.getBond() + 2));
            pet.setHunger(Math.min(100, pet.getHunger() + 10));
            pet.setMood(Pet.Mood.HAPPY);
            petManager.savePet(pet);
            player.sendMessage(ChatColor.GREEN + "Your pet looks happy because you fed it!");
        }
    }

    /**
     * Warns the owner on any damage, whoever causes it, that leaves the entity's real health at 4
     * or below. For example, 10 health minus 6 damage gives 4, which triggers it. It sends again
     * on every such hit.
     */
    @EventHandler
    public void onPetHealthLow(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Tameable)) return;
        Tameable petEntity = (Tameable) event.getEntity();
        if (!petEntity.isTamed() || !(petEntity.getOwner() instanceof Player)) return;
        Player owner = (Player) petEntity.getOwner();
        Pet pet = petManager.getPet(owner, petEntity.getCustomName());
        if (pet == null) return;

        if (petEntity.getHealth() - event.getFinalDamage() <= 4) {
            String petDisplayName = (pet.getNickname() != null) ? pet.getNickname() : pet.getPetName();
            owner.sendMessage(plugin.colorize("&b<" + petDisplayName + ">: &fHey my friend… it might be time to say goodbye 💔 Maybe in another life we’ll meet again. Love you 🐾"));
        }
    }

    /**
     * Records the moment of taming, but only for an entity that already carries a custom name
     * matching one of the owner's registered pets. A later tame overwrites the earlier date.
     */
    @EventHandler
    public void onTame(EntityTameEvent event) {
        if (!(event.getEntity() instanceof Tameable)) return;
        Tameable petEntity = (Tameable) event.getEntity();
        if (!(event.getOwner() instanceof Player)) return;
        Player owner = (Player) event.getOwner();

        if (petEntity.getCustomName() == null || petEntity.getCustomName().isEmpty()) return;
        Pet pet = petManager.getPet(owner, petEntity.getCustomName());
        if (pet == null) {
            return;
        }

        pet.setTamedDate(new Date());
        petManager.savePet(pet);
        owner.sendMessage(ChatColor.GREEN + "Your pet \"" + petEntity.getCustomName() + "\" was tamed on " + dateFormatter.get().format(pet.getTamedDate()));
    }

    private boolean isFoodItem(Material material) {
        return material.isEdible();
    }

    /**
     * Keywords are checked in order on the lowercased text, so "when were you tamed, what's your
     * mood" gets the mood answer. Anything else goes to the AI call, and any exception there falls
     * back to a fixed reply.
     */
    private String generatePetResponse(Pet pet, Player owner, Player interactingPlayer, String message) {
        String lowerCaseMessage = message.toLowerCase();
        if (lowerCaseMessage.contains("mood") || lowerCaseMessage.contains("how are you feeling")) {
            String mood = pet.getMood().name();
            PetSpecies species = PetSpecies.fromEntityType(pet.getType());
            // The emoji is looked up by the mood's enum name, and it stays empty when the type has
            // no species.
            String emoji = (species != null) ? species.getEmoji(mood) : "";
            return "I'm feeling " + mood + " right now. " + emoji;
        } else if (lowerCaseMessage.contains("when were you tamed")) {
             return pet.getTamedDate() != null ? "I was tamed on " + dateFormatter.get().format(pet.getTamedDate()) + " 🐕" : "I don't remember exactly when I was tamed, but I'm happy to be with you!";
        } else if (lowerCaseMessage.contains("when were you linked")) {
            return pet.getLinkedDate() != null ? "I was linked on " + dateFormatter.get().format(pet.getLinkedDate()) + " 🐾" : "I don't remember exactly when I was linked, but I'm happy to be with you!";
        } else {
            try {
                return plugin.getPetAIResponse(pet, owner, interactingPlayer, message);
            } catch (Exception e) {
                plugin.getLogger().severe("Error generating pet AI response: " + e.getMessage());
                return "Woof! 🐾";
            }
        }
    }

    /**
     * Only the first match is kept, and its start offset is what decides which pet answers.
     */
    private void checkMention(Pet pet, String message, List<MentionedPet> list) {
        Matcher matcher = pet.getMentionPattern().matcher(message);
        if (matcher.find()) {
            list.add(new MentionedPet(pet, matcher.start()));
        }
    }
    
    /**
     * Pairs a pet with the offset of its first mention so that mentions can be sorted by position.
     */
    private static class MentionedPet {
        private final Pet pet;
        private final int index;

        public MentionedPet(Pet pet, int index) {
            this.pet = pet;
            this.index = index;
        }

        public Pet getPet() { return pet; }
        public int getIndex() { return index; }
    }
}
