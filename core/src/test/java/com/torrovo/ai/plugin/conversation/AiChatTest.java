package com.torrovo.ai.plugin.conversation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.ai.api.events.AIChatEvent;
import com.torrovo.ai.plugin.AiTestBase;
import com.torrovo.ai.plugin.NSRAIPlugin;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;

/** "/ai <text>": the thinking line, the reply and its buttons, the history, the chat log, AIChatEvent, privacy and the cooldown. */
class AiChatTest extends AiTestBase {

    /** The AI stand-in holds this key's replies back 3 seconds, time enough to click [Stop]. */
    private static final String SLOW_KEY = "AIzaTestSlowKey";

    @Override
    protected void beforeStart() throws Exception {
        super.beforeStart();
        Files.writeString(serverDir.resolve("ai-keys.txt"), "\n" + SLOW_KEY + " -1 3000\n", StandardOpenOption.APPEND);
    }

    @Test
    void replyHasButtonsRegenerateSendsHistoryEventHearsItAndItIsLogged() throws Exception {
        List<String> heard = new CopyOnWriteArrayList<>();
        Bukkit.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onAnswer(AIChatEvent event) {
                heard.add(event.getResponse());
            }
        }, plugin());
        server.run("join Steve op");
        server.run("/ai hello");
        String reply = await("You said: hello (history: 1)");
        assertTrue(reply.endsWith("[1:[Edit]] [2:[Regenerate]]"), reply);

        // [Regenerate] shows the modes; Default asks again, and the first exchange now goes along as history.
        assertTrue(server.run("click 2").contains("[1:[More Details]] [2:[Simple/Direct]] [3:[Default]] [4:[Creative]] [5:[Concise]]"));
        server.run("click 3");
        await("[stand-in gemini-2.5-flash] You said: hello (history: 3)");
        assertEquals(List.of("[stand-in gemini-2.5-flash] You said: hello (history: 1)",
                "[stand-in gemini-2.5-flash] You said: hello (history: 3)"), heard);
        // A mode adds its instruction to the original message.
        server.run("click 2");
        server.run("click 5");
        await("You said: hello (Answer in one or two sentences.) (history: 5)");

        // ChatLogger writes its queue every 100 ticks, into the player's folder and the day's first session file.
        server.run("tick 100");
        String name = "chat-" + LocalDate.now().format(NSRAIPlugin.LOG_FILE_DATE_FORMAT) + "-1.log";
        String text = "";
        for (int i = 0; i < 100 && !text.contains("(history: 3)"); i++) {
            Thread.sleep(100);
            try (Stream<Path> files = Files.walk(dataFolder().resolve("playerchathistory"))) {
                Path log = files.filter(f -> f.getFileName().toString().equals(name)).findFirst().orElse(null);
                if (log != null) text = log.getParent().getFileName() + "\n" + new String(Files.readAllBytes(log), StandardCharsets.ISO_8859_1);
            }
        }
        assertTrue(text.contains(Bukkit.getPlayer("Steve").getUniqueId() + "\n") && text.contains("hello\n")
                && text.contains("You said: hello (history: 1)\n") && text.contains("(history: 3)"), text);
    }

    @Test
    void stopDropsTheReplyAndTheCooldownCountsOnlyAnswers() {
        plugin().getFeaturesConfig().set("chat-cooldown.enabled", true);
        plugin().getFeaturesConfig().set("chat-cooldown.duration", 60000);
        plugin().loadConfig();
        server.run("join Steve op");
        server.run("/ai apikey");
        server.run("chat " + SLOW_KEY);
        server.run("/ai slow question");
        await("Thinking... [1:[Stop]]");
        // Only the open conversation's id stops it; an old [Stop] does nothing.
        assertFalse(server.run("/nsr-ai-hidden-cancel 00000000-0000-0000-0000-000000000000").contains("stopped"));
        server.run("click 1");
        await("AI response stopped.");

        // The stopped question costs no cooldown and leaves no history; its late reply is not shown.
        server.run("/ai apikey clear all");
        server.run("/ai after stop");
        await("[stand-in gemini-2.5-flash] You said: after stop (history: 1)");
        assertFalse(String.join("\n", server.output()).contains("You said: slow question"));
        String out = server.run("/ai too soon");
        assertTrue(out.contains("You must wait") && !out.contains("too soon"), out);
    }

    @Test
    void anOptedInPlayersHistoryAndSummaryGoOutAnonymised() throws Exception {
        server.run("join Steve op");
        Player steve = Bukkit.getPlayer("Steve");
        plugin().getPrivacyManager().setOptedIn(steve, true);
        Path summary = dataFolder().resolve("summarychat/Steve-" + steve.getUniqueId() + "/summary.txt");
        Files.createDirectories(summary.getParent());
        Files.writeString(summary, "[Generated by: clear]\nSteve plays from " + steve.getAddress().getAddress().getHostAddress());
        server.run("/ai I am Steve");
        await("You said: I am Steve");
        server.run("/ai and now?");
        await("You said: and now?");
        String sent = ai.lastBody();
        assertTrue(sent.contains("plays from [HIDDEN_IP]") && sent.contains("I am ") && !sent.contains("Steve"), sent);
        // The summariser (the player's own key) gets the history anonymised too.
        server.run("/ai apikey");
        server.run("chat " + GEMINI_KEY);
        server.run("/ai memory clear");
        await("Your conversation has been summarized");
        assertTrue(ai.lastBody().contains("I am ") && !ai.lastBody().contains("Steve"), ai.lastBody());
    }
}
