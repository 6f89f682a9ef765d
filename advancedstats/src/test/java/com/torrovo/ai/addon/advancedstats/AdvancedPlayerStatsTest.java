package com.torrovo.ai.addon.advancedstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

/**
 * Each test drives the server through run commands and asserts on the text output and on the saved
 * player files.
 */
class AdvancedPlayerStatsTest extends ApsTestBase {

    @Test
    void registersWithTheCoreAndAiaReachesIt() {
        String out = run("join Steve op", "/aia plugin", "/aia plugin Advanced-Player-Stats", "/aia aps help");
        assertTrue(out.contains("[to Steve] - Advanced-Player-Stats [CONNECTED]"), out);
        assertTrue(out.contains("[to Steve] Version: 3.0"), out);
        assertTrue(out.contains("[to Steve] /aps stats <stat> [player] - View a specific stat"), out);
    }

    @Test
    void gameEventsAreRecordedAndPrivateStatsHiddenFromOthers() {
        // As Steve: one ore and one plain block broken, and a 3 by 4 move worth 5 whole blocks. He
        // then dies to Alex with "die Alex".
        String out = run("join Steve op", "join Alex", "as Steve", "break DIAMOND_ORE", "break STONE", "place DIRT", "move 3 4",
                "move 0 0.5", "damage 5", "spawn ZOMBIE Zed", "hit Zed 7", "kill Zed", "die Alex", "chat hello", "tick 1");
        assertTrue(out.contains("[all] <Steve> hello"), out);
        YamlConfiguration steve = data("Steve"), alex = data("Alex");
        assertEquals(1, steve.getInt("timesJoined"));
        assertEquals(2, steve.getInt("blocksBroken"));
        // DIAMOND_ORE ends in _ORE and STONE does not, so only one of the two breaks is an ore.
        assertEquals(1, steve.getInt("oresMined"));
        assertEquals(1, steve.getInt("blocksPlaced"));
        assertEquals(5, steve.getInt("distanceTraveled")); // the half block waits in the buffer
        assertEquals(5.0, steve.getDouble("totalDamageTaken"));
        assertEquals(7.0, steve.getDouble("highestSingleHit"));
        assertEquals(1, steve.getInt("mobKills"));
        // Alex is the killer, so the death counts as by player. Alex gains one kill and a streak
        // of 1.
        assertEquals(1, steve.getInt("deathsByPlayer"));
        assertEquals(1, steve.getInt("totalChats"));
        assertEquals(1, alex.getInt("playersKilled"));
        assertEquals(1, alex.getInt("pvpStreak"));

        out = run("/aps stats", "/aps privacy kills off", "/aps stats kills");
        assertTrue(out.contains("Blocks Mined: 2") && out.contains("Deaths: 1"), out);
        assertTrue(out.contains("Privacy for 'kills' set to OFF."), out);
        assertTrue(out.contains("[to Steve] Steve kills: 0"), out); // private stats stay visible to their owner

        // "Stev" is a fuzzy name and resolves to Steve.
        out = run("as Alex", "/aps stats kills Steve", "/aps stats all Stev");
        assertTrue(out.contains("[to Alex] Steve's kills is private."), out);
        // The all-stats view masks only the private stat and still shows the others.
        assertTrue(out.contains("[to Alex] Kills: [PRIVATE]") && out.contains("[to Alex] Blocks Mined: 2"), out);

        out = run("/aps stats Steve blocks_placed", "/aps stats Steve"); // the player first: "/aps stats <player> [stat]"
        assertTrue(out.contains("[to Alex] Steve blocks_placed: 1") && out.contains("[to Alex] --- Steve Stats ---"), out);
    }

    @Test
    void privacyRulesAndBadArguments() {
        String out = run("join Steve op", "join Alex", "as Steve", "/aps privacy all", "/aps privacy xyzzy on", "/aps privacy deth",
                "/aps privacy stats off", "as Alex", "/aps stats blocks_mined Steve", "/aps stats hp", "/aps stats bogus",
                "/aps stats kills Nobody", "/aps migrate");
        assertTrue(out.contains("Usage: /aps privacy all <on|off>"), out);
        assertTrue(out.contains("Unknown privacy feature: xyzzy"), out);
        assertTrue(out.contains("Privacy for 'deaths' set to OFF."), out); // fuzzy name, no value: toggles
        assertTrue(out.contains("[to Alex] Steve's blocks_mined is private."), out); // "stats" off hides every stat
        // "hp" names no player, so Alex gets his own health.
        assertTrue(out.contains("[to Alex] Alex health: 20.0/20"), out);
        assertTrue(out.contains("Unknown stat: bogus") && out.contains("Player not found."), out);
        assertTrue(out.contains("You do not have permission to use the migration tool."), out);
    }

    @Test
    void migrateCopiesTheOldAddonFolder() throws Exception {
        String out = run("join Steve op", "/aps migrate");
        // Runs before the old folder exists, so the failure message is expected.
        assertTrue(out.contains("Migration failed. No old data found at:"), out);

        Path old = serverDir.resolve("plugins/NSR-AI/addons/NSR-AI-Advanced-Player-Stats");
        String file = Bukkit.getPlayer("Steve").getUniqueId() + ".yml";
        Files.createDirectories(old.resolve("playerdata"));
        Files.createDirectories(old.resolve("playerprivacy"));
        // 3725 seconds formats as "1h 2m 5s", the value asserted below.
        Files.writeString(old.resolve("playerdata").resolve(file), "playersKilled: 42\ntimePlayed: 3725\n");
        Files.writeString(old.resolve("playerprivacy").resolve(file), "kills: false\n");
        out = run("/aps migrate", "/aps stats playtime", "join Alex", "/aps stats kills Steve");
        // One data file and one privacy file make the two files transferred.
        assertTrue(out.contains("Successfully transferred 2 files"), out);
        assertTrue(out.contains("[to Steve] Steve playtime: 1h 2m 5s"), out);
        assertTrue(out.contains("[to Alex] Steve's kills is private."), out);
    }

    @Test
    void questionResolvesTheModelsTagsAndFallsBackWhenTheModelFails() {
        // The stand-in quotes the prompt, whose tag examples ([TYPE:Steve,stats] ...) come back as tags: they are resolved
        // and sent in a second request, which the one-request key answers with 429; the fuzzy match then answers.
        run("join Steve op", "/aps how many kills do i have");
        await("Error 429");
        await("[to Steve] [Fallback] AI unavailable. Showing stat for: kills");
        await("[to Steve] Steve kills: 0");
        run("/aps tell me a joke");
        await("[to Steve] [APS] Service unavailable or question unclear.");
    }

    @Test
    void tagsInTheAnswerAreResolvedAndTheFinalAnswerShown() {
        // With the player's own echo key the model "answers" the prompt's last line: first the query with its tag, then
        // the injected data, which has no tag left and is shown as the final answer.
        run("join Alex", "join Steve op", "chat store-" + ECHO_KEY, "/aps compare me with [TYPE:Alex,kills]");
        assertTrue(await("[StatsMaster]").matches("\\[to Steve\\] \\[StatsMaster\\] \\[Alex,kills\\] -> .*Alex.*kills.*0.*"), server.output().toString());
    }

    @Test
    void playtimeAccruesEvery1200TicksAndAfkPlayersAreReported() throws Exception {
        // 1200 ticks is one minute of playtime. Steve was active, so no AFK time accrues.
        String out = run("join Steve op", "tick 1200", "/aps stats playtime", "/aps stats afktime");
        assertTrue(out.contains("[to Steve] Steve playtime: 1m 0s") && out.contains("Steve afktime: 0s"), out);

        // The server's privacy.yml: AFK after 0 minutes, notices to the console and Alex.
        Files.writeString(dataFolder().resolve("privacy.yml"), "afk:\n  kick-timer: 0\nadmin-recipients: [CONSOLE, Alex]\n");
        // PrivacyManager reads privacy.yml only when constructed, so the server restarts to pick
        // up the new file.
        server.stop();
        server = StandInServer.start(serverDir);
        run("join Alex", "join Steve op");
        Thread.sleep(10); // idle for more than 0 minutes
        out = run("tick 1200", "/aps stats afktime", "/aps privacy afktime off");
        assertTrue(out.contains("[console] [AFK] Steve has been AFK for 0 minutes.") && out.contains("[to Alex] [AFK] Steve has been AFK for 0 minutes."), out);
        assertTrue(out.contains("Steve afktime: 1m 0s") && out.contains("Privacy for 'afktime' set to OFF."), out);
    }

    private YamlConfiguration data(String player) {
        // Reads the saved file straight from disk, bypassing the plugin.
        return YamlConfiguration.loadConfiguration(dataFolder().resolve("playerdata/" + Bukkit.getPlayer(player).getUniqueId() + ".yml").toFile());
    }
}
