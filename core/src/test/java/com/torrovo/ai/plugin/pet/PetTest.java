package com.torrovo.ai.plugin.pet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.ai.plugin.ServerTestBase;
import com.torrovo.ai.plugin.pet.data.SharedPetLink;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** AI pets: "/ai pet ..." and the game events on a linked pet, as players do it on the console. */
class PetTest extends ServerTestBase {

    /**
     * Joins the output of every command with newlines, so one string can be searched for text or
     * split to count occurrences.
     */
    private String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.run(line)).append('\n');
        return out.toString();
    }

    /** The current player spawns a mob, tames it and links it with "/ai pet tame". */
    private String linkPet(String type, String name) {
        // The order matters: "/ai pet tame" only links a mob the player has already tamed.
        return run("spawn " + type + " " + name, "tame " + name, "/ai pet tame");
    }

    private String shareCode(String out) {
        // Share codes are exactly six word characters; if no code appears, the test fails here.
        Matcher m = Pattern.compile("Pet share link generated for pet \\w+: (\\w{6})").matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    private Path petFile(String owner, String pet) {
        // Pet data is stored under the owner's name and the pet's name, not under UUIDs.
        return dataFolder().resolve("pets/" + owner + "/" + pet + "/data.yml");
    }

    @Test
    void tameNicknameListInfoAndInventory() throws Exception {
        // Linking before taming is refused with the ownership message.
        String out = run("join Steve op", "spawn WOLF Rex", "/ai pet tame");
        assertTrue(out.contains("You can only link pets that you own and have tamed."), out);
        out = run("tame Rex", "/ai pet tame", "/ai pet nickname Buddy", "/ai pet list", "/ai pet info Rex", "/ai pet inv Rex");
        assertTrue(out.contains("Your pet \"Rex\" is now linked to the AI!"), out);
        assertTrue(out.contains("Pet \"Rex\" is now nicknamed \"Buddy\"."), out);
        assertTrue(out.contains("- Rex (Buddy) (Alive)") && out.contains("Nickname: Buddy") && out.contains("Bond: 50"), out);
        assertTrue(out.contains("[to Steve] [inventory Rex's Inventory: empty]"), out);
        // The nickname is written to the pet's data file right away.
        assertTrue(Files.readString(petFile("Steve", "Rex")).contains("nickname: Buddy"));

        // Another player: Steve's nickname and Steve's pet are not theirs.
        out = run("join Alex", "move 50 50") + linkPet("CAT", "Tom")
                + run("/ai pet nickname Buddy", "/ai pet info Rex", "/ai pet inv Rex");
        assertTrue(out.contains("Your pet \"Tom\" is now linked"), out);
        // A nickname is reserved across players, even for someone whose own pet has none.
        assertTrue(out.contains("That nickname is reserved."), out);
        assertTrue(out.contains("You don't have a pet with that name.")
                && out.contains("You don't have a pet with that name or permission to access its inventory."), out);
        // Names and nicknames share one reservation: Alex cannot link a pet named Buddy.
        out = run("move 100 0") + linkPet("WOLF", "buddy");
        // Lowercase "buddy" still clashes with the nickname "Buddy", so the reservation ignores
        // case.
        assertTrue(out.contains("This pet name is already in use by another player's pet."), out);
    }

    @Test
    void sharingByCodeWithAndWithoutApproval() {
        run("join Steve op");
        linkPet("WOLF", "Rex");
        // "allow" skips the owner's approval, and the words after it become the relationship, here
        // "big brother".
        String direct = shareCode(run("/ai pet share Rex allow big brother"));
        // Steve's own use is refused, Alex's uppercase use succeeds, and Alex's second use is
        // refused as invalid, so codes ignore case and work once.
        String out = run("/ai pet " + direct, "join Alex", "/ai pet " + direct.toUpperCase(), "/ai pet " + direct);
        assertTrue(out.contains("You cannot use your own pet share link."), out);
        assertTrue(out.contains("[to Alex] You are now big brother with pet Rex!")
                && out.contains("[to Steve] Alex is now big brother with your pet Rex (via direct link)."), out);
        assertTrue(out.contains("[to Alex] Invalid or expired pet share link."), out);

        // Unknown and expired codes are refused.
        UUID steve = Bukkit.getPlayer("Steve").getUniqueId();
        // An expiry one millisecond in the past makes this link expired from the start.
        plugin().getPetManager().getActiveLinks().put("old123",
                new SharedPetLink("old123", "Rex", steve, null, System.currentTimeMillis() - 1, false, "friend", steve));
        out = run("/ai pet zzzzzz", "/ai pet old123");
        assertFalse(out.contains("You are now"), out);
        // Three pieces mean the refusal appears exactly twice, once for the unknown code and once
        // for the expired one.
        assertTrue(out.split("Invalid or expired pet share link.", -1).length == 3, out);

        // Without "allow" the owner decides with the buttons.
        out = run("/ai pet unlink Rex", "as Steve", "/ai pet link list");
        assertTrue(out.contains("You have successfully unlinked from pet 'Rex'.") && out.contains("No pets shared with others."), out);
        String ask = shareCode(run("/ai pet share Rex"));
        out = run("as Alex", "/ai pet " + ask, "as Steve");
        // Button 1 is Accept and button 2 is Deny; "click" picks one by that number.
        assertTrue(out.contains("[to Steve] Player Alex wants to be friend with your pet Rex. [1:[Accept]][2: [Deny]]"), out);
        out = run("click 2", "as Alex", "/ai pet linked list");
        assertTrue(out.contains("[to Alex] Your request for pet Rex was denied by Steve.") && out.contains("Not linked with any pets."), out);
        // A fresh code is generated for the second request.
        ask = shareCode(run("as Steve", "/ai pet share Rex"));
        out = run("as Alex", "/ai pet " + ask, "as Steve", "click 1");
        assertTrue(out.contains("[to Alex] Your request to be friend with pet Rex was accepted by Steve!"), out);
        assertTrue(run("as Alex", "/ai pet linked list").contains("Pet: Rex (Owner: Steve, Relationship: friend)"));
    }

    @Test
    void ownerManagesFriendsAndInventoryAccess() {
        run("join Steve op");
        linkPet("WOLF", "Rex");
        String code = shareCode(run("/ai pet share Rex allow"));
        run("join Alex", "/ai pet " + code, "as Steve");
        // "Nobody" was never linked, which exercises the not-a-friend path of relation.
        String out = run("/ai pet relation Rex Alex cousin", "/ai pet link list", "/ai pet relation Rex Nobody pal");
        assertTrue(out.contains("[to Alex] Your relationship with pet 'Rex' has been changed to cousin by Steve."), out);
        assertTrue(out.contains("- Alex (cousin)") && out.contains("Player 'Nobody' is not a friend of pet 'Rex'."), out);

        // Alex's own disallow is refused because only the owner may change access; after Steve
        // disallows, Alex loses the inventory.
        out = run("/ai pet inv allow Rex Alex", "as Alex", "/ai pet inv Rex", "/ai pet inv disallow Rex Alex",
                "as Steve", "/ai pet inv disallow Rex Alex", "as Alex", "/ai pet inv Rex");
        assertTrue(out.contains("[to Alex] [inventory Rex's Inventory: empty]"), out);
        assertTrue(out.contains("[to Alex] Pet 'Rex' not found or you don't own it."), out);
        assertTrue(out.contains("[to Alex] You don't have a pet with that name or permission to access its inventory."), out);

        // The second removefriend covers an already-removed friend, and Alex's unlink then fails
        // because no link remains.
        out = run("as Steve", "/ai pet removefriend Alex Rex", "/ai pet removefriend Alex Rex", "as Alex", "/ai pet unlink Rex");
        assertTrue(out.contains("[to Alex] You have been removed from pet 'Rex's friends by Steve."), out);
        assertTrue(out.contains("Player 'Alex' is not a friend of pet 'Rex'.") && out.contains("You are not linked with a pet named 'Rex'."), out);
    }

    @Test
    void feedingHitsTameTickAndDeath() throws Exception {
        run("join Steve op");
        linkPet("WOLF", "Rex");
        // One minute of ticks (1200) takes hunger to 99 and leaves the mood NEUTRAL.
        String out = run("tick 1200", "/ai pet info Rex");
        assertTrue(out.contains("Hunger: 99") && out.contains("Mood: NEUTRAL"), out);
        // STONE is not food, so only the BEEF counts: hunger returns to 100, bond goes from 50 to
        // 52, and the fed message appears once.
        out = run("feed Rex STONE", "feed Rex BEEF", "/ai pet info Rex");
        assertTrue(out.contains("Hunger: 100") && out.contains("Bond: 52") && out.contains("Mood: HAPPY"), out);
        assertTrue(out.split("looks happy because you fed it", -1).length == 2, out);

        // Another player's hit changes nothing; the owner's third hit within a minute angers the pet.
        out = run("join Alex", "hit Rex 1", "as Steve", "hit Rex 1", "/ai pet info Rex", "hit Rex 1", "hit Rex 1", "/ai pet info Rex");
        // Bond goes from 52 to 47 after the owner's first hit; the next two hits bring it to 32.
        assertTrue(out.contains("Bond: 47") && out.contains("Mood: SAD") && out.contains("Your pet is getting angry!"), out);
        assertTrue(out.contains("Bond: 32") && out.contains("Mood: ANGRY") && out.contains("Health: 17.0"), out);

        // Taming an already linked pet again only reports the tame date, which is also stored in
        // data.yml.
        assertTrue(run("tame Rex").contains("Your pet \"Rex\" was tamed on "));
        assertTrue(Files.readString(petFile("Steve", "Rex")).contains("tamed-date:"));

        // On death the pet leaves the list, a line goes to death_log.yml, and its folder is
        // renamed with a "_dead" suffix.
        out = run("kill Rex", "/ai pet list");
        assertTrue(out.contains("<Rex>: Hey my friend, I am no more now because of entity attack."), out);
        assertTrue(out.contains("You have no linked pets."), out);
        assertTrue(Files.readString(dataFolder().resolve("pets/death_log.yml")).contains("Pet: Rex, Owner: Steve, Reason: entity attack"));
        assertFalse(Files.exists(petFile("Steve", "Rex")));
        assertTrue(Files.readString(petFile("Steve", "Rex_dead")).contains("status: dead"));
        // The name is free again for a new pet.
        assertTrue(linkPet("WOLF", "Rex").contains("Your pet \"Rex\" is now linked"));
    }

    @Test
    void petsComeBackAfterQuitJoinAndRestart() throws Exception {
        run("join Steve op");
        linkPet("WOLF", "Rex");
        String code = shareCode(run("/ai pet nickname Buddy", "/ai pet share Rex allow"));
        // Alex addresses the pet by its nickname; Steve's inventory command leaves the inventory
        // open for the next step.
        run("join Alex", "/ai pet " + code, "chat Buddy, how is your mood?", "as Steve", "/ai pet inv Rex");
        // A friend's chat is logged in the owner's folder.
        assertTrue(Files.readString(dataFolder().resolve("pets/Steve/Rex/chats.yml")).contains("Alex: Buddy, how is your mood?"));
        // Steve puts a bone into the open pet inventory (a later slot; the first stays empty).
        plugin().getPetManager().getPet(Bukkit.getPlayer("Steve"), "Rex").getInventory().setItem(3, new ItemStack(Material.BONE));

        // Alex's right click while the owner is offline changes nothing.
        String out = run("tick 1200", "quit Steve", "as Alex", "feed Rex BEEF", "join Steve", "/ai pet info Rex", "/ai pet inv Rex");
        assertTrue(out.contains("Nickname: Buddy") && out.contains("Hunger: 99"), out);
        assertTrue(out.contains("[inventory Rex's Inventory: BONE]"), out);
        assertFalse(out.contains("WARNING") || out.contains("SEVERE"), out);

        restart();
        // After the restart, Alex's link and the reserved nickname "Buddy" are both still in
        // force.
        out = run("join Alex", "/ai pet linked list", "move 50 50") + linkPet("CAT", "Buddy");
        assertTrue(out.contains("Pet: Rex (Owner: Steve, Relationship: friend)"), out);
        assertTrue(out.contains("This pet name is already in use by another player's pet."), out);
        // A zombie that happens to be named Rex dies; Steve's wolf Rex lives on.
        out = run("join Steve", "spawn ZOMBIE Rex", "kill Rex", "/ai pet list", "/ai pet inv Rex");
        assertTrue(out.contains("- Rex (Buddy) (Alive)") && out.contains("[inventory Rex's Inventory: BONE]"), out);
    }
}
