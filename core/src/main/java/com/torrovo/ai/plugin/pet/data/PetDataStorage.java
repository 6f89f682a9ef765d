/*
 * Stores each pet as YAML under the plugin data folder, in pets/<owner>/<pet>/data.yml, with a
 * chats.yml beside it and one death_log.yml shared by all pets. savePet writes every Pet field,
 * and loadPet reads them back with defaults. loadPet returns null when the file is missing, when
 * owner-uuid is missing, or when any read step throws. Every per-pet path goes through
 * resolvePetFolder, which refuses names that would leave the owner's folder. A dead pet's folder
 * can be renamed with a _dead suffix or deleted.
 */
package com.torrovo.ai.plugin.pet.data;

import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.pet.Pet;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

public class PetDataStorage {

    private final NSRAIPlugin plugin;
    /**
     * SimpleDateFormat keeps mutable state, so each thread gets its own instance. This pattern is
     * used both to write and to parse tamed and linked dates, so changing it would make dates
     * already on disk fail to parse and the whole pet fail to load.
     */
    private final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
    /**
     * Millisecond precision matters because these timestamps become the keys in chats.yml. Two
     * messages formatted in the same millisecond share a key, and the later one replaces the
     * earlier.
     */
    private final ThreadLocal<SimpleDateFormat> chatDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"));

    public PetDataStorage(NSRAIPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The existing file is loaded first and its keys are overwritten, so any key this method does
     * not set keeps its old value. For example, a null tamed date leaves an earlier tamed-date in
     * the file untouched.
     */
    public void savePet(Pet pet) {
        File petFile = getPetDataFile(pet.getOwnerName(), pet.getPetName());
        YamlConfiguration config = YamlConfiguration.loadConfiguration(petFile);

        config.set("pet-name", pet.getPetName());
        config.set("nickname", pet.getNickname());
        config.set("type", pet.getType().name());
        config.set("owner", pet.getOwnerName());
        config.set("owner-uuid", pet.getOwnerUuid().toString()); // Save owner UUID
        config.set("personality", pet.getPersonality());
        config.set("bond", pet.getBond());
        config.set("hunger", pet.getHunger());
        config.set("mood", pet.getMood().name());
        if (pet.getTamedDate() != null) {
            config.set("tamed-date", dateFormat.get().format(pet.getTamedDate()));
        }
        if (pet.getLinkedDate() != null) {
            config.set("linked-date", dateFormat.get().format(pet.getLinkedDate()));
        }
        config.set("last-message", pet.getLastMessage());
        config.set("status", pet.getStatus()); // Save status
        config.set("recent-hits", pet.getRecentHits()); // Save recent hits
        config.set("last-hit-timestamp", pet.getLastHitTimestamp()); // Save last hit timestamp
        config.set("level", pet.getLevel());
        config.set("xp", pet.getXp());
        config.set("health", pet.getHealth()); // Save current health
        // When the pet has no inventory, the previously saved inventory list stays in the file.
        if (pet.getInventory() != null) {
            config.set("inventory", pet.getInventory().getContents());
        }
        config.set("death-message-sent", pet.hasDeathMessageBeenSent());
        config.set("death-reason", pet.getDeathReason());

        // Save Location
        config.set("location.world", pet.getWorld());
        config.set("location.x", pet.getX());
        config.set("location.y", pet.getY());
        config.set("location.z", pet.getZ());

        // Save Pet Friends
        if (pet.getPetFriends() != null && !pet.getPetFriends().isEmpty()) {
            // The whole section is cleared before writing, so friends removed since the last save
            // disappear from the file. Each friend is keyed by its UUID string, which is also
            // repeated in a uuid field.
            config.set("friends", null);
            for (Map.Entry<UUID, PetFriendData> entry : pet.getPetFriends().entrySet()) {
                String friendUuidStr = entry.getKey().toString();
                config.set("friends." + friendUuidStr + ".uuid", friendUuidStr);
                config.set("friends." + friendUuidStr + ".relationship", entry.getValue().getRelationship());
                config.set("friends." + friendUuidStr + ".acceptedTimestamp", entry.getValue().getAcceptedTimestamp());
            }
        } else {
            config.set("friends", null);
        }

        // Save Allowed Inventory Access
        if (pet.getAllowedInventoryAccess() != null && !pet.getAllowedInventoryAccess().isEmpty()) {
            // Access entries are written as a plain list of UUID strings, and the three-argument
            // collect builds it as an ArrayList.
            config.set("allowed-inventory-access", pet.getAllowedInventoryAccess().stream()
                    .map(UUID::toString)
                    .collect(ArrayList::new, ArrayList::add, ArrayList::addAll));
        } else {
            config.set("allowed-inventory-access", null);
        }


        // A failed save is only logged, and the caller gets no signal that the data was not
        // written.
        try {
            config.save(petFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save pet data for " + pet.getPetName());
            e.printStackTrace();
        }
    }

    /**
     * Returns null in three cases: the file does not exist, owner-uuid is absent, or any step
     * throws, such as an unknown type or mood name, an unparseable date or a malformed UUID.
     */
    public Pet loadPet(String ownerName, String petName) {
        File petFile = getPetDataFile(ownerName, petName);
        if (!petFile.exists()) {
            return null;
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(petFile);
        try {
            String name = config.getString("pet-name");
            // valueOf throws when the type is missing or unknown, and the catch below turns that
            // into a null result.
            EntityType type = EntityType.valueOf(config.getString("type"));
            UUID ownerUuid = config.getString("owner-uuid") != null ? UUID.fromString(config.getString("owner-uuid")) : null;

            if (ownerUuid == null) {
                plugin.getLogger().warning("Pet " + petName + " for owner " + ownerName + " has no owner-uuid saved. Skipping load.");
                return null;
            }

            // The owner name passed in is used, not the stored "owner" value, so the owner's
            // folder name decides it.
            Pet pet = new Pet(name, type, ownerName, ownerUuid);

            pet.setNickname(config.getString("nickname"));
            pet.setPersonality(config.getString("personality"));
            // getInt returns 0 for a missing bond or hunger, whereas the fields further down
            // supply their own explicit defaults.
            pet.setBond(config.getInt("bond"));
            pet.setHunger(config. getInt("hunger"));
            // The NEUTRAL default applies only when the key is absent; an unrecognised stored name
            // makes valueOf throw.
            pet.setMood(Pet.Mood.valueOf(config.getString("mood", "NEUTRAL")));
            pet.setLastMessage(config.getString("last-message"));
            if (config.getString("tamed-date") != null) {
                pet.setTamedDate(dateFormat.get().parse(config.getString("tamed-date")));
            }
            if (config.getString("linked-date") != null) {
                pet.setLinkedDate(dateFormat.get().parse(config.getString("linked-date")));
            }

            pet.setStatus(config.getString("status", "alive"));
            pet.setRecentHits(config.getInt("recent-hits", 0));
            pet.setLastHitTimestamp(config.getLong("last-hit-timestamp", 0));
            pet.setLevel(config.getInt("level", 1));
            pet.setXp(config.getInt("xp", 0));
            pet.setHealth(config.getDouble("health", 20.0)); // Load current health

            if (config.isSet("inventory")) {
                List<?> rawItems = config.getList("inventory");
                if (rawItems != null && !rawItems.isEmpty()) {
                    // Empty slots are saved as null, so every other element must be an ItemStack.
                    if (rawItems.stream().allMatch(item -> item == null || item instanceof ItemStack)) {
                        @SuppressWarnings("unchecked")
                        List<ItemStack> items = (List<ItemStack>) rawItems;
                        // The inventory is always rebuilt as 9 slots titled with the pet's name,
                        // whatever size was saved.
                        pet.setInventory(Bukkit.createInventory(null, 9, pet.getPetName() + "'s Inventory"));
                        pet.getInventory().setContents(items.toArray(new ItemStack[0]));
                    } else {
                        plugin.getLogger().warning("Inventory for pet " + petName + " contains non-ItemStack objects. Skipping inventory load.");
                    }
                }
            }
            pet.setDeathMessageSent(config.getBoolean("death-message-sent", false));
            pet.setDeathReason(config.getString("death-reason"));

            // Load Location
            pet.setWorld(config.getString("location.world"));
            // A missing coordinate reads as 0.0, and a missing world gives null.
            pet.setX(config.getDouble("location.x"));
            pet.setY(config.getDouble("location.y"));
            pet.setZ(config.getDouble("location.z"));

            // Load Pet Friends
            if (config.isConfigurationSection("friends")) {
                // getKeys(false) returns only the direct children, one per friend, and the UUID is
                // taken from each entry's uuid field rather than from the key.
                for (String key : config.getConfigurationSection("friends").getKeys(false)) {
                    UUID friendUUID = UUID.fromString(config.getString("friends." + key + ".uuid"));
                    String relationship = config.getString("friends." + key + ".relationship", "friend");
                    long acceptedTimestamp = config.getLong("friends." + key + ".acceptedTimestamp", 0);
                    pet.getPetFriends().put(friendUUID, new PetFriendData(friendUUID, relationship, acceptedTimestamp));
                }
            }

            // Load Allowed Inventory Access
            if (config.isSet("allowed-inventory-access")) {
                // A value that is not a list yields an empty list here, so no entries are added.
                List<String> allowedUUIDStrings = config.getStringList("allowed-inventory-access");
                for (String uuidString : allowedUUIDStrings) {
                    pet.getAllowedInventoryAccess().add(UUID.fromString(uuidString));
                }
            }


            return pet;
        } catch (Exception e) {
            plugin.getLogger().severe("Could not load pet data for " + petName);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds pets/<owner>/<folder> and checks the canonical paths: the owner folder's parent must
     * be the pets folder, and the pet folder's parent must be the owner folder. For example, owner
     * "Steve" with folder "../x" resolves to pets/x, whose parent is pets rather than pets/Steve,
     * so it throws IllegalArgumentException. The folders need not exist for the check to run.
     */
    private File resolvePetFolder(String ownerName, String folderName) {
        File petsFolder = new File(plugin.getDataFolder(), "pets");
        File ownerFolder = new File(petsFolder, ownerName);
        File petFolder = new File(ownerFolder, folderName);
        try {
            File canonicalOwner = ownerFolder.getCanonicalFile();
            File canonicalPet = petFolder.getCanonicalFile();
            if (!petsFolder.getCanonicalFile().equals(canonicalOwner.getParentFile())
                    || !canonicalOwner.equals(canonicalPet.getParentFile())) {
                throw new IllegalArgumentException("Invalid pet folder: " + ownerName + "/" + folderName);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid pet folder: " + ownerName + "/" + folderName, e);
        }
        return petFolder;
    }

    /**
     * The folder is created as a side effect, so even loadPet on an unknown pet leaves an empty
     * folder behind.
     */
    public File getPetDataFile(String ownerName, String petName) {
        File petFolder = resolvePetFolder(ownerName, petName);
        if (!petFolder.exists()) {
            petFolder.mkdirs();
        }
        return new File(petFolder, "data.yml");
    }

    public File getChatsFile(String ownerName, String petName) {
        File petFolder = resolvePetFolder(ownerName, petName);
        if (!petFolder.exists()) {
            petFolder.mkdirs();
        }
        return new File(petFolder, "chats.yml");
    }

    /**
     * Each call reads the whole chats file, adds one "sender: message" entry under the current
     * timestamp, and rewrites the file.
     */
    public void logChatMessage(String ownerName, String petName, String sender, String message) {
        File chatsFile = getChatsFile(ownerName, petName);
        try {
            YamlConfiguration chats = YamlConfiguration.loadConfiguration(chatsFile);
            String timestamp = chatDateFormat.get().format(new Date());
            chats.set(timestamp, sender + ": " + message);
            chats.save(chatsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not log chat message for pet " + petName);
            e.printStackTrace();
        }
    }

    /**
     * Entries go into one "deaths" list shared by all owners, and the names appear only inside the
     * text. For example: "[<timestamp>] Pet: Rex, Owner: Steve, Reason: lava, Location: world 10
     * 64 -3".
     */
    public void logPetDeath(String petName, String ownerName, String reason, String location) {
        File petsFolder = new File(plugin.getDataFolder(), "pets");
        if (!petsFolder.exists()) petsFolder.mkdirs();
        File deathLogFile = new File(petsFolder, "death_log.yml");
        YamlConfiguration deathLogConfig = YamlConfiguration.loadConfiguration(deathLogFile);

        String timestamp = dateFormat.get().format(new Date());
        String logEntry = String.format("[%s] Pet: %s, Owner: %s, Reason: %s, Location: %s", timestamp, petName, ownerName, reason, location);


        // getStringList returns an empty list when the key is absent, so the first death creates
        // the list.
        List<String> logs = deathLogConfig.getStringList("deaths");
        logs.add(logEntry);
        deathLogConfig.set("deaths", logs);

        try {
            deathLogConfig.save(deathLogFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save pet death log: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the folder is absent. Otherwise it moves the folder to the first free name
     * in the sequence petName_dead, petName_dead_1, petName_dead_2, and so on, checking each
     * candidate through resolvePetFolder. A failed rename is only logged.
     */
    public void renamePetDataFolder(String ownerName, String petName) {
        File petFolder = resolvePetFolder(ownerName, petName);
        if (!petFolder.exists()) return;

        // This starting value is replaced on the first pass of the loop.
        String newPetFolderName = petName;
        int counter = 0;
        File newPetFolder;

        do {
            newPetFolderName = petName + "_dead";
            if (counter > 0) {
                newPetFolderName += "_" + counter;
            }
            newPetFolder = resolvePetFolder(ownerName, newPetFolderName);
            counter++;
        } while (newPetFolder.exists());

        if (petFolder.renameTo(newPetFolder)) {
            plugin.getLogger().info("Renamed dead pet folder from " + petFolder.getName() + " to " + newPetFolder.getName());
        } else {
            plugin.getLogger().warning("Failed to rename dead pet folder: " + petFolder.getName());
        }
    }

    /**
     * Uses the same naming sequence as renamePetDataFolder but only returns the name and moves
     * nothing. For example, if Rex_dead and Rex_dead_1 exist, it returns "Rex_dead_2".
     */
    public String getUniqueDeadPetFolderName(String ownerName, String petName) {
        String baseName = petName + "_dead";
        int counter = 0;
        String uniqueName = baseName;
        File newPetFolder;
        do {
            if (counter > 0) {
                uniqueName = baseName + "_" + counter;
            }
            newPetFolder = resolvePetFolder(ownerName, uniqueName);
            counter++;
        } while (newPetFolder.exists());
        return uniqueName;
    }

    /**
     * If deletion fails partway, the error is logged and whatever was already removed stays
     * removed.
     */
    public void deletePetDataFolder(String ownerName, String petName) {
        File petFolder = resolvePetFolder(ownerName, petName);
        if (petFolder.exists()) {
            try {
                deleteDirectory(petFolder);
                plugin.getLogger().info("Deleted old pet folder: " + petFolder.getName());
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to delete old pet folder: " + petFolder.getName() + " - " + e.getMessage());
            }
        }
    }

    /**
     * Deletes depth-first because File.delete fails on a non-empty directory. It stops at the
     * first entry that cannot be deleted and throws, naming that entry's absolute path.
     */
    private void deleteDirectory(File directory) throws IOException {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    deleteDirectory(file);
                }
            }
        }
        if (!directory.delete()) {
            throw new IOException("Failed to delete file or directory: " + directory.getAbsolutePath());
        }
    }
}
