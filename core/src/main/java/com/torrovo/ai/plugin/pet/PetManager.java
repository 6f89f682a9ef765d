/*
 * Keeps pets in memory per owner UUID, keyed by pet name, reading them from per-owner folders
 * under pets through PetDataStorage and writing back through it whenever a change is made here.
 * Pets whose status is dead are never loaded. Lookups search memory only, so a pet that is on disk
 * but not loaded is not found. Alongside the pets it holds short-lived share links keyed by a
 * random code, which a timer started in the constructor sweeps once they expire.
 */
package com.torrovo.ai.plugin.pet;

import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.pet.data.PetDataStorage;
import com.torrovo.ai.plugin.pet.data.PetFriendData;
import com.torrovo.ai.plugin.pet.data.SharedPetLink;

import java.io.File;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.scheduler.BukkitRunnable;

public class PetManager {
    private final NSRAIPlugin plugin;
    private final PetDataStorage petDataStorage;
    // Maps Owner UUID -> (Pet Name -> Pet Object)
    private final Map<UUID, Map<String, Pet>> loadedPets = new ConcurrentHashMap<>();

    // Maps link code -> SharedPetLink
    private final Map<String, SharedPetLink> activeLinks = new ConcurrentHashMap<>();
    private final ReservedNicknameManager reservedNicknameManager;

    public PetManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.petDataStorage = new PetDataStorage(plugin);
        this.reservedNicknameManager = plugin.getReservedNicknameManager();
        // Each PetManager built starts its own sweep timer, so building a second one would add a
        // second timer.
        startLinkCleanupTask();
    }

    private void startLinkCleanupTask() {
        // Run every minute (1200 ticks)
        new BukkitRunnable() {
            @Override
            public void run() {
                Iterator<Map.Entry<String, SharedPetLink>> iterator = activeLinks.entrySet().iterator();
                while (iterator.hasNext()) {
                    SharedPetLink link = iterator.next().getValue();
                    if (link.isExpired()) {
                        // Removing through the iterator is allowed on a ConcurrentHashMap view and
                        // keeps the loop going over the remaining links.
                        iterator.remove();
                        plugin.getLogger().info("Expired pet share link removed: " + link.getLinkCode());
                    }
                }
            }
        }.runTaskTimer(plugin, 1200L, 1200L);
    }

    public Map<UUID, Map<String, Pet>> getLoadedPets() {
        return loadedPets;
    }

    public void loadPetsForPlayer(Player player) {
        // The folder is chosen by the player's current name, not the UUID, so pets stored under
        // another name are not found here.
        File playerPetFolder = new File(plugin.getDataFolder(), "pets" + File.separator + player.getName());
        if (!playerPetFolder.exists()) return;

        Map<String, Pet> playerPets = new ConcurrentHashMap<>();
        File[] petFolders = playerPetFolder.listFiles();
        // listFiles returns null on an I/O error or when the path is not a directory, and then
        // nothing is put for this player.
        if (petFolders == null) return;

        for (File petFolder : petFolders) {
            if (petFolder.isDirectory()) {
                Pet pet = petDataStorage.loadPet(player.getName(), petFolder.getName());
                if (pet != null && !pet.getStatus().equalsIgnoreCase("dead")) {
                    playerPets.put(pet.getPetName(), pet);
                }
            }
        }
        // put replaces any map already held for this UUID, including pets loadAllPets placed
        // there, with only what this folder held; a folder with no live pets still stores an empty
        // map.
        loadedPets.put(player.getUniqueId(), playerPets);
    }

    public void unloadPetsForPlayer(Player player) {
        // Saved on the way out: the hunger timer and the inventory change pets without saving them.
        Map<String, Pet> playerPets = loadedPets.remove(player.getUniqueId());
        // The map is already detached, so these pets are gone from lookups before their saves
        // finish.
        if (playerPets != null) playerPets.values().forEach(this::savePet);
    }

    public Pet getPet(Player owner, String petName) {
        if (owner == null || petName == null) return null;
        Map<String, Pet> playerPets = loadedPets.get(owner.getUniqueId());
        if (playerPets != null) {
            // Exact-case key lookup, unlike the case-insensitive scans in findPetByName and
            // findPetByFriendAndName.
            return playerPets.get(petName);
        }
        return null;
    }

    /**
     * If two owners both have a pet with this name in any case, which one is returned depends on
     * the map's iteration order.
     */
    public Pet findPetByName(String petName) {
        for (Map<String, Pet> playerPets : loadedPets.values()) {
            for (Pet pet : playerPets.values()) {
                if (pet.getPetName().equalsIgnoreCase(petName)) {
                    return pet;
                }
            }
        }
        return null; // Pet not currently loaded
    }

    public void linkPet(Pet pet) {
        // computeIfAbsent creates the owner's map for a first pet; put overwrites any pet of that
        // owner with the same exact name.
        loadedPets.computeIfAbsent(pet.getOwnerUuid(), k -> new ConcurrentHashMap<>()).put(pet.getPetName(), pet);
        // The name is reserved for this owner before the pet is written to disk.
        plugin.getReservedNicknameManager().reserveNickname(pet.getPetName(), pet.getOwnerUuid());
        petDataStorage.savePet(pet);
    }

    public void savePet(Pet pet) {
        petDataStorage.savePet(pet);
    }

    /**
     * Dead pets are skipped here, as in loadPetsForPlayer.
     */
    public void loadAllPets() {
        File petsFolder = new File(plugin.getDataFolder(), "pets");
        if (!petsFolder.exists()) return;
        File[] playerFolders = petsFolder.listFiles();
        if (playerFolders == null) return;

        for (File playerFolder : playerFolders) {
            if (playerFolder.isDirectory()) {
                String ownerName = playerFolder.getName();
                File[] petFolders = playerFolder.listFiles();
                if (petFolders == null) continue;
                for (File petFolder : petFolders) {
                    if (petFolder.isDirectory()) {
                        Pet pet = petDataStorage.loadPet(ownerName, petFolder.getName());
                        if (pet != null && !pet.getStatus().equalsIgnoreCase("dead")) {
                            // Pets are grouped by the owner UUID read from their data, not by the
                            // folder name they were found under.
                            loadedPets.computeIfAbsent(pet.getOwnerUuid(), k -> new ConcurrentHashMap<>()).put(pet.getPetName(), pet);
                        }
                    }
                }
            }
        }
        plugin.getLogger().info("Loaded " + loadedPets.size() + " pets from disk.");
    }

    public PetDataStorage getPetDataStorage() {
        return petDataStorage;
    }

    public Pet findPetByFriendAndName(UUID friendUUID, String petName) {
        for (Map<String, Pet> ownerPets : loadedPets.values()) {
            for (Pet pet : ownerPets.values()) {
                // Matches only a pet whose name matches regardless of case and whose friend map
                // holds this UUID; the first match found is returned.
                if (pet.getPetName().equalsIgnoreCase(petName) && pet.getPetFriends().containsKey(friendUUID)) {
                    return pet;
                }
            }
        }
        return null;
    }



    public void removePetFromMemory(UUID ownerUUID, String petName) {
        Map<String, Pet> ownerPets = loadedPets.get(ownerUUID);
        if (ownerPets != null) {
            ownerPets.remove(petName);
            // An owner with no pets left is dropped, so getLoadedPets lists only owners who still
            // have at least one pet in memory.
            if (ownerPets.isEmpty()) {
                loadedPets.remove(ownerUUID);
            }
        }
    }



    public void openPetInventory(Player player, Pet pet) {
        // The 9-slot inventory is made once and kept on the pet, so later opens, by anyone, show
        // the same inventory.
        if (pet.getInventory() == null) {
            Inventory inv = Bukkit.createInventory(null, 9, pet.getPetName() + "'s Inventory");
            pet.setInventory(inv);
        }
        player.openInventory(pet.getInventory());
    }

    public void allowInventoryAccess(Pet pet, UUID playerUUID) {
        pet.getAllowedInventoryAccess().add(playerUUID);
        savePet(pet);
    }

    public void removeInventoryAccess(Pet pet, UUID playerUUID) {
        pet.getAllowedInventoryAccess().remove(playerUUID);
        savePet(pet);
    }

    public boolean hasInventoryAccess(Pet pet, UUID playerUUID) {
        return pet.getAllowedInventoryAccess().contains(playerUUID);
    }

    public boolean canInteract(Pet pet, UUID playerUUID) {
        if (pet == null || playerUUID == null) return false;
        // Owners and friends can interact; inventory access is a separate list checked by
        // hasInventoryAccess.
        return pet.getOwnerUuid().equals(playerUUID) || pet.getPetFriends().containsKey(playerUUID);
    }

    public void addPetFriend(Pet pet, UUID friendUUID, String relationship) {
        // put replaces an existing entry for this friend, so re-adding resets the relationship and
        // the timestamp to now.
        pet.getPetFriends().put(friendUUID, new PetFriendData(friendUUID, relationship, System.currentTimeMillis()));
        savePet(pet);
    }

    public void removePetFriend(Pet pet, UUID friendUUID) {
        pet.getPetFriends().remove(friendUUID);
        savePet(pet);
    }

    public PetFriendData getPetFriendData(Pet pet, UUID friendUUID) {
        return pet.getPetFriends().get(friendUUID);
    }

    public Map<String, SharedPetLink> getActiveLinks() {
        return activeLinks;
    }

    public String generateShareLink(Pet pet, UUID originatorUUID, boolean requiresAcceptance, String requestedRelationship) {
        // Generate 6 char code
        String linkCode = generateUniqueLinkCode();
        // 10 Minutes expiration
        long expirationTime = System.currentTimeMillis() + (10 * 60 * 1000);
        // The link records the pet by name and owner UUID, and the fourth argument is passed as
        // null.
        SharedPetLink link = new SharedPetLink(linkCode, pet.getPetName(), pet.getOwnerUuid(), null, expirationTime, requiresAcceptance, requestedRelationship, originatorUUID);
        activeLinks.put(linkCode, link);
        return linkCode;
    }

    private String generateUniqueLinkCode() {
        // Codes are entered in any case and looked up lower-cased, so they are drawn from lower-case
        // letters and digits only, each character evenly from 36 values.
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        SecureRandom random = new SecureRandom();
        // Retries until the code is not already an active link; with 36^6 = 2,176,782,336 possible
        // codes a retry is rare.
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                sb.append(chars.charAt(random.nextInt(chars.length())));
            }
            String code = sb.toString();
            if (!activeLinks.containsKey(code)) return code;
        }
    }
}
