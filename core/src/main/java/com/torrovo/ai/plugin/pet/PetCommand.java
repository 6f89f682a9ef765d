/*
 * Handles the player-only pet subcommands. It parses the argument array, skipping an optional
 * leading "pet", and dispatches each subcommand to a handler. Those handlers link a looked-at
 * entity as an AI pet, nickname it, list or describe pets, open inventories, issue and redeem
 * share codes, and unlink shared pets. All pet state lives in PetManager and in the plugin's
 * reserved-nickname manager; this class only validates input and calls them. The tame and nickname
 * handlers find their target with getTargetEntity, which picks the nearest visible non-player
 * entity rather than the one under the crosshair.
 */
package com.torrovo.ai.plugin.pet;

import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.pet.data.SharedPetLink;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;

/**
 * Registered as a Bukkit CommandExecutor; onCommand returns true on every path, so Bukkit never
 * prints the command's configured usage text and sendUsage supplies help instead.
 */
public class PetCommand implements CommandExecutor {
    private final NSRAIPlugin plugin;
    private final PetManager petManager;
    /**
     * Entity types that may be linked without being Tameable. They are matched against
     * EntityType.name(), so entries must be exact upper-case enum constant names.
     */
    private static final List<String> SPECIAL_TAME_TYPES = Arrays.asList("PANDA", "PIG", "COW", "SHEEP");

    public PetCommand(NSRAIPlugin plugin, PetManager petManager) {
        this.plugin = plugin;
        this.petManager = petManager;
    }

    /**
     * The subcommand sits at index 0 or 1 depending on the "pet" prefix, and each argument is read
     * relative to it. For example, ["pet","info","Rex"] gives subCmdIndex 1, subcommand "info" and
     * pet name args[2]="Rex", while ["info","Rex"] gives index 0 and args[1].
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The handlers need a look direction, a location and a UUID, so console and command-block
        // senders are turned away here.
        if (!(sender instanceof Player)) {
            sender.sendMessage("This command can only be used by a player.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length < 1) {
            sendUsage(player);
            return true;
        }
        
        // Handle optional "pet" prefix
        String firstArg = args[0];
        int subCmdIndex = 0;
        if (firstArg.equalsIgnoreCase("pet")) {
            subCmdIndex++;
        }

        // Catches input that is only the prefix, e.g. ["pet"], where subCmdIndex 1 equals the
        // length 1 and args[1] would be out of bounds.
        if (args.length <= subCmdIndex) {
            sendUsage(player);
            return true;
        }
        
        // Lower-casing makes subcommand names case-insensitive, e.g. "TAME" and "Tame" both reach
        // the tame case.
        String subCommand = args[subCmdIndex].toLowerCase();

        switch (subCommand) {
            case "tame":
                handleTameCommand(player);
                break;
            case "nickname": {
                int nickIndex = subCmdIndex + 1;
                if (args.length <= nickIndex) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai pet nickname <nickname>");
                    return true;
                }
                handleNicknameCommand(player, args[nickIndex]);
                break;
            }
            case "list":
                handleListCommand(player);
                break;
            case "info": {
                int infoIndex = subCmdIndex + 1;
                if (args.length <= infoIndex) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai pet info <pet_name>");
                    return true;
                }
                handleInfoCommand(player, args[infoIndex]);
                break;
            }
            case "inv": {
                int invIndex = subCmdIndex + 1;
                if (args.length <= invIndex) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai pet inv <pet_name>");
                    return true;
                }
                handleInvCommand(player, args[invIndex]);
                break;
            }
            case "share": {
                int shareIndex = subCmdIndex + 1;
                if (args.length <= shareIndex) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai pet share <pet_name>");
                    return true;
                }
                handleShareCommand(player, args[shareIndex]);
                break;
            }
            case "unlink": {
                int unlinkIndex = subCmdIndex + 1;
                if (args.length <= unlinkIndex) {
                    player.sendMessage(ChatColor.RED + "Usage: /ai pet unlink <pet_name>");
                    return true;
                }
                handleUnlinkCommand(player, args[unlinkIndex]);
                break;
            }
            // Any unmatched input is tried as a share code when it is one argument of exactly six
            // characters, e.g. ["abc123"], or two arguments whose second has six characters, e.g.
            // ["pet","abc123"]. The six-letter word "unlink" never lands here because its own case
            // matches first.
            default:
                // If we are here, it might be a link code
                if (args.length == 1 && args[0].length() == 6) {
                    handleUseLinkCommand(player, args[0]);
                } else if (args.length == 2 && args[1].length() == 6) {
                    // e.g. /ai pet <code>
                    handleUseLinkCommand(player, args[1]);
                } else {
                    sendUsage(player);
                }
                break;
        }

        return true;
    }

    /**
     * Sorts the target into three tiers: blocked types, SPECIAL_TAME_TYPES that need only a custom
     * name, and everything else, which must be a Tameable that is tamed and owned by this player
     * and also named. The custom name then becomes the pet's key for the reserved-name check, the
     * duplicate check and linkPet.
     */
    private void handleTameCommand(Player player) {
        Entity targetEntity = getTargetEntity(player, 10);

        if (targetEntity == null) {
            player.sendMessage(ChatColor.RED + "You must be looking at a pet or animal to tame.");
            return;
        }

        EntityType entityType = targetEntity.getType();
        String entityTypeName = entityType.name();

        // Types are compared by enum name string, the same way SPECIAL_TAME_TYPES is checked
        // below.
        if (entityTypeName.equals("RABBIT") || entityTypeName.equals("TURTLE") || entityTypeName.equals("FOX")) {
            player.sendMessage(ChatColor.RED + "This pet or animal type cannot be tamed as an AI pet.");
            return;
        }

        String petName = targetEntity.getCustomName();

        if (SPECIAL_TAME_TYPES.contains(entityTypeName)) {
            if (petName == null || petName.isEmpty()) {
                player.sendMessage(ChatColor.RED + "This pet or animal needs a name! Please name it with a nametag first.");
                return;
            }
        } else {
            if (!(targetEntity instanceof Tameable)) {
                player.sendMessage(ChatColor.RED + "This pet or animal type cannot be tamed as an AI pet.");
                return;
            }

            Tameable tameable = (Tameable) targetEntity;
            // The conditions short-circuit from left to right, so getOwner() is only dereferenced
            // after the null check has passed.
            if (!tameable.isTamed() || tameable.getOwner() == null || !tameable.getOwner().getUniqueId().equals(player.getUniqueId())) {
                player.sendMessage(ChatColor.RED + "You can only link pets that you own and have tamed.");
                return;
            }
            
            if (petName == null || petName.isEmpty()) {
                player.sendMessage(ChatColor.RED + "Your tamed pet needs a name! Please name it with a nametag first.");
                return;
            }
        }

        // The registry lookup ignores who holds the reservation, so any reserved match blocks
        // linking under this name.
        if (plugin.getReservedNicknameManager().isNicknameReserved(petName)) {
            player.sendMessage(ChatColor.RED + "This pet name is already in use by another player's pet. Please choose a different name.");
            return;
        }

        // Check if pet is already linked
        if (petManager.getPet(player, petName) != null) {
            player.sendMessage(ChatColor.RED + "This pet is already linked to the AI.");
            return;
        }
        
        // The Pet records the owner's current name and UUID. Its tamed date is explicitly set to
        // null before PetManager takes it over through linkPet.
        Pet newPet = new Pet(petName, entityType, player.getName(), player.getUniqueId());
        newPet.setTamedDate(null); 
        petManager.linkPet(newPet);

        player.sendMessage(ChatColor.GREEN + "Your pet \"" + petName + "\" is now linked to the AI! You can talk to it now.");
    }


    /**
     * The pet is resolved from the looked-at entity's custom name, not from an argument. Every
     * check runs before the old nickname is released, so a rejected request leaves the existing
     * reservation intact.
     */
    private void handleNicknameCommand(Player player, String nickname) {
        Entity targetEntity = getTargetEntity(player, 10);

        if (targetEntity == null) {
            player.sendMessage(ChatColor.RED + "You must be looking at a linked pet.");
            return;
        }

        String petName = targetEntity.getCustomName();
        
        if (petName == null || petName.isEmpty()) {
             player.sendMessage(ChatColor.RED + "This pet is not linked to the AI.");
             return;
        }

        Pet pet = petManager.getPet(player, petName);

        if (pet == null) {
            player.sendMessage(ChatColor.RED + "This pet is not linked to the AI.");
            return;
        }

        // A nickname already reserved by this same player passes, so a player can move one of
        // their nicknames onto another of their pets once the duplicate check below allows it.
        UUID reservedOwner = plugin.getReservedNicknameManager().getReservedNicknameOwner(nickname);
        if (reservedOwner != null && !reservedOwner.equals(player.getUniqueId())) {
            player.sendMessage(ChatColor.RED + "That nickname is reserved.");
            return;
        }

        Map<String, Pet> playerPets = petManager.getLoadedPets().get(player.getUniqueId());
        if (playerPets != null) {
            for (Pet p : playerPets.values()) {
                // Names are compared case-insensitively. The reference check p != pet skips the
                // object returned by getPet, so only the player's other loaded pets count as
                // clashes.
                if (p != pet && nickname.equalsIgnoreCase(p.getNickname())) {
                    player.sendMessage(ChatColor.RED + "You already have another pet with that nickname.");
                    return;
                }
            }
        }

        // Releasing before reserving means that re-applying the pet's current nickname drops the
        // reservation and takes it again, ending in the same owner.
        String oldNickname = pet.getNickname();
        if (oldNickname != null && !oldNickname.isEmpty()) {
            plugin.getReservedNicknameManager().releaseNickname(oldNickname);
        }
        
        pet.setNickname(nickname);
        plugin.getReservedNicknameManager().reserveNickname(nickname, player.getUniqueId());
        petManager.savePet(pet);

        player.sendMessage(ChatColor.GREEN + "Pet \"" + pet.getPetName() + "\" is now nicknamed \"" + nickname + "\". 🐾");
    }

    /**
     * Reads only the player's entry in PetManager's loaded-pets map. A missing entry and an empty
     * map both produce the same "no pets" message.
     */
    private void handleListCommand(Player player) {
        Map<String, Pet> playerPets = petManager.getLoadedPets().get(player.getUniqueId());

        if (playerPets == null || playerPets.isEmpty()) {
            player.sendMessage(ChatColor.YELLOW + "You have no linked pets.");
            return;
        }

        player.sendMessage(ChatColor.AQUA + "--- Your Pets ---");
        for (Pet pet : playerPets.values()) {
            // Only the status "dead" (any case) is shown in red; every other status value is shown
            // as alive. This line uses &-codes through plugin.colorize, while the rest of the
            // class uses ChatColor.
            String status = pet.getStatus().equalsIgnoreCase("dead") ? "&c(Dead)" : "&a(Alive)";
            player.sendMessage(plugin.colorize("&e- " + pet.getPetName() + (pet.getNickname() != null ?
                            " (&7" + pet.getNickname() + "&e)" : "") + " " + status));
        }
    }

    /**
     * Looks up only the calling player's own pets by name, so shared pets cannot be inspected
     * here.
     */
    private void handleInfoCommand(Player player, String petName) {
        Pet pet = petManager.getPet(player, petName);

        if (pet == null) {
            player.sendMessage(ChatColor.RED + "You don't have a pet with that name.");
            return;
        }

        player.sendMessage(ChatColor.AQUA + "--- Pet Stats: " + pet.getPetName() + " ---");
        player.sendMessage(ChatColor.YELLOW + "Nickname: " + (pet.getNickname() != null ? pet.getNickname() : "N/A"));
        player.sendMessage(ChatColor.YELLOW + "Level: " + ChatColor.WHITE + pet.getLevel() + " (" + pet.getXp() + " XP)");
        player.sendMessage(ChatColor.YELLOW + "Health: " + ChatColor.WHITE + pet.getHealth());
        player.sendMessage(ChatColor.YELLOW + "Hunger: " + ChatColor.WHITE + pet.getHunger());
        player.sendMessage(ChatColor.YELLOW + "Mood: " + ChatColor.WHITE + pet.getMood().name());
        player.sendMessage(ChatColor.YELLOW + "Bond: " + ChatColor.WHITE + pet.getBond());
        player.sendMessage(ChatColor.YELLOW + "Status: " + ChatColor.WHITE + pet.getStatus());
    }

    private void handleInvCommand(Player player, String petName) {
        Pet pet = petManager.getPet(player, petName);

        if (pet == null) {
            // Check if it's a shared pet and we have permission
            boolean allowed = false;
            // This fallback runs only when the player has no own pet with this name. It scans
            // every loaded owner's pets, matches names ignoring case, and takes the first pet the
            // player may access. The allowed flag breaks out of both loops.
            for (Map<String, Pet> ownerPetsMap : petManager.getLoadedPets().values()) {
                for (Pet p : ownerPetsMap.values()) {
                    if (p.getPetName().equalsIgnoreCase(petName)) {
                        if (petManager.hasInventoryAccess(p, player.getUniqueId())) {
                            pet = p;
                            allowed = true;
                            break;
                        }
                    }
                }
                if (allowed) break;
            }
            
            if (pet == null) {
                player.sendMessage(ChatColor.RED + "You don't have a pet with that name or permission to access its inventory.");
                return;
            }
        }

        // At this point pet is either the player's own pet or the first shared pet for which
        // hasInventoryAccess granted this player access.
        petManager.openPetInventory(player, pet);
    }

    /**
     * Public help output, sent by onCommand for missing arguments and unrecognised input.
     */
    public void sendUsage(Player player) {
        player.sendMessage(ChatColor.AQUA + "--- Pet AI Commands ---");
        player.sendMessage(ChatColor.YELLOW + "/ai pet tame" + ChatColor.GRAY + " - Link a pet or animal to the AI. For tameable animals (e.g., Wolf), they must be tamed and owned by you. For others (e.g., Pig, Cow), they must have a nametag.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet nickname <nickname>" + ChatColor.GRAY + " - Give your linked pet a nickname (must be looking at your pet).");
        player.sendMessage(ChatColor.YELLOW + "/ai pet list" + ChatColor.GRAY + " - List all your linked pets.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet info <pet_name>" + ChatColor.GRAY + " - Get info about a specific pet.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet inv <pet_name>" + ChatColor.GRAY + " - Open a specific pet's inventory.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet share <pet_name> [allow] [relationship]" + ChatColor.GRAY + " - Generate a share link for your pet.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet <link_code>" + ChatColor.GRAY + " - Use a pet share link.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet removefriend <player_name> <pet_name>" + ChatColor.GRAY + " - Remove a player from your pet's friends.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet relation <pet_name> <player_name> <new_relationship>" + ChatColor.GRAY + " - Change a player's relationship with your pet.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet link list" + ChatColor.GRAY + " - List pets you have shared with others.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet linked list" + ChatColor.GRAY + " - List pets you are linked with.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet unlink <pet_name>" + ChatColor.GRAY + " - Unlink from a pet.");
        player.sendMessage(ChatColor.YELLOW + "/ai pet inv allow <pet_name> <player_name>" + ChatColor.GRAY + " - Allow a player to access your pet's inventory.");
    }

    /**
     * Only the owner's own pet can be shared. The code returned by generateShareLink is shown in
     * the "/ai pet <code>" form that onCommand's default branch sends to handleUseLinkCommand.
     */
    private void handleShareCommand(Player player, String petName) {
        Pet pet = petManager.getPet(player, petName);
        if (pet == null) {
            player.sendMessage(ChatColor.RED + "You don't have a pet with that name.");
            return;
        }

        // The fixed arguments false and "friend" are passed for every link made through this
        // command.
        String linkCode = petManager.generateShareLink(pet, player.getUniqueId(), false, "friend");
        player.sendMessage(ChatColor.GREEN + "Share link generated! Tell your friend to use: " + ChatColor.YELLOW + "/ai pet " + linkCode);
    }

    /**
     * The code is lower-cased for both the lookup and the removal, so "ABC123" and "abc123" name
     * the same link. An expired link is rejected but stays in the active-links map.
     */
    private void handleUseLinkCommand(Player player, String code) {
        SharedPetLink link = petManager.getActiveLinks().get(code.toLowerCase());
        if (link == null || link.isExpired()) {
            player.sendMessage(ChatColor.RED + "This link is invalid or expired.");
            return;
        }

        // The pet is looked up by its name across PetManager rather than through the player,
        // because the redeeming player is not its owner.
        Pet pet = petManager.findPetByName(link.getPetName());
        if (pet == null) {
             player.sendMessage(ChatColor.RED + "The pet associated with this link no longer exists.");
             return;
        }

        // The friend is added with the relationship stored on the link before the link is removed,
        // so each code grants friendship once.
        petManager.addPetFriend(pet, player.getUniqueId(), link.getRequestedRelationship());
        petManager.getActiveLinks().remove(code.toLowerCase());

        player.sendMessage(ChatColor.GREEN + "You are now friends with " + ChatColor.YELLOW + pet.getPetName() + "!");
    }

    /**
     * Only pets on which this player is registered as a friend are matched, so an owner cannot use
     * this command to unlink their own pet.
     */
    private void handleUnlinkCommand(Player player, String petName) {
        Pet pet = petManager.findPetByFriendAndName(player.getUniqueId(), petName);
        if (pet == null) {
            player.sendMessage(ChatColor.RED + "You are not linked to a shared pet with that name.");
            return;
        }

        petManager.removePetFriend(pet, player.getUniqueId());
        player.sendMessage(ChatColor.GREEN + "Successfully unlinked from " + pet.getPetName() + ".");
    }

    /**
     * Collects entities in a box reaching range blocks around the player. It keeps non-players
     * whose location lies within range of the eye position and that are in line of sight, then
     * returns the closest one, or null if none remain. Direction is ignored, so the nearest
     * visible entity wins even when it is behind the player. With range 10 the limit is 100: an
     * entity offset (8,0,6) from the eyes gives 64+36=100 and is kept, while (8,1,6) gives 101 and
     * is dropped.
     */
    private Entity getTargetEntity(Player player, int range) {
        // Casting before multiplying makes the square a double product, so a large range cannot
        // overflow int.
        double maxDistSq = (double) range * range;
        return player.getNearbyEntities(range, range, range).stream()
                .filter(entity -> {
                    if (entity instanceof Player) return false;
                    if (entity.getLocation().distanceSquared(player.getEyeLocation()) > maxDistSq) return false;
                    return player.hasLineOfSight(entity);
                })
                .min((e1, e2) -> Double.compare(
                        e1.getLocation().distanceSquared(player.getEyeLocation()),
                        e2.getLocation().distanceSquared(player.getEyeLocation())
                ))
                .orElse(null);
    }
}
