/*
 * Watches chat, joins, deaths and advancements, and sometimes asks an AI service through NSRaiAPI
 * to post an in-character chat reply. Chat lines go into a bounded shared buffer, which becomes
 * the history part of each prompt. For chat, onChat weighs a mention, the cooldown, keyword
 * boosts, a message counter and a percent roll to decide whether to reply; the other event
 * handlers pass a game-event line instead. An asynchronous timer watches for idle chat and can
 * start a conversation. Every path ends in triggerAIResponse, which builds the prompt, applies
 * provider, model and key settings from config, and then, on the main thread, parses the routing
 * prefix and sends the reply to everyone or to one player.
 */
package com.torrovo.ai.randomchat;

import com.torrovo.ai.api.AskAI;
import com.torrovo.ai.api.NSRaiAPI;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitTask;

public class ChatListener implements Listener {

    private final RandomChatAddon plugin;
    /**
     * Recent chat as "name: message" lines, oldest first; it is read and trimmed under its own
     * lock because onChat runs on async chat threads while triggerAIResponse may run on the timer
     * thread or the main thread.
     */
    private final List<String> messageBuffer = Collections.synchronizedList(new java.util.ArrayList<>());
    private final Random random = new Random();
    /**
     * Epoch millis of the last triggered reply; it starts at 0 so the first chat message is never
     * inside the cooldown.
     */
    private final AtomicLong lastResponseTime = new AtomicLong(0);
    /**
     * Counts chat messages that got past the cooldown, and is set back to 0 when it reaches
     * messages-until-reply.
     */
    private final AtomicInteger messageCounter = new AtomicInteger(0);

    public ChatListener(RandomChatAddon plugin) {
        this.plugin = plugin;
        // Field initializers run before this body, so lastActivityTime already holds the
        // construction time when the timer starts.
        startInactivityTimer();
    }

    /**
     * Volatile because chat threads write it while the async timer reads it.
     */
    private volatile long lastActivityTime = System.currentTimeMillis();
    private BukkitTask inactivityTask;
    /**
     * Last counted join per player UUID, used to ignore rejoins within two minutes.
     */
    private final Map<UUID, Long> lastJoinTimes = new java.util.HashMap<>();
    /**
     * Names waiting for the batched welcome; the linked set keeps join order and ignores a name
     * already queued.
     */
    private final Set<String> pendingJoins = Collections.synchronizedSet(new java.util.LinkedHashSet<>());
    private BukkitTask pendingJoinTask;

    private void startInactivityTimer() {
        // Cancelling the old task first keeps a reload from leaving two timers running.
        if (inactivityTask != null) inactivityTask.cancel();
        // Runs off the main thread, first after 1200 ticks and then every 1200 ticks, about once a
        // minute at 20 ticks per second.
        inactivityTask = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            if (!plugin.getConfig().getBoolean("inactivity.enabled", true)) return;
            long idle = System.currentTimeMillis() - lastActivityTime;
            // Example: 10 minutes gives 10 * 60 * 1000 = 600000 ms.
            long threshold = plugin.getConfig().getInt("inactivity.minutes", 10) * 60L * 1000L;
            if (idle > threshold && Bukkit.getOnlinePlayers().size() >= plugin.getConfig().getInt("min-players", 1)) {
                double inactivityChance = plugin.getConfig().getDouble("inactivity.chance", 10.0);
                // The chance is a percentage: nextDouble() * 100 lies in [0, 100), so 10.0 fires
                // on about one check in ten; a null context makes the reply address the whole
                // server.
                if (random.nextDouble() * 100 < inactivityChance) triggerAIResponse(null, true, null);
                // Resetting even when the roll fails makes the next try wait another full
                // threshold instead of rolling every minute.
                resetInactivityTimer();
            }
        }, 20 * 60L, 20 * 60L);
    }

    public void shutdown() {
        if (inactivityTask != null) inactivityTask.cancel();
        if (pendingJoinTask != null) pendingJoinTask.cancel();
    }

    public void onConfigReload() {
        startInactivityTimer();
    }

    private void resetInactivityTimer() {
        lastActivityTime = System.currentTimeMillis();
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        if (!plugin.getConfig().getBoolean("enabled", true)) return;
        
        // Lowercased copy used only for matching; the buffer keeps the original text.
        String rawMsg = event.getMessage().toLowerCase();
        // The \b word boundaries mean "cb" matches in "hey cb!" but not when embedded inside a
        // longer word.
        boolean mentioned = rawMsg.matches(".*\\b(buddy|chatbuddy|cb|nsr)\\b.*") || rawMsg.contains("hey buddy");
        synchronized(messageBuffer) {
            messageBuffer.add(event.getPlayer().getName() + ": " + event.getMessage());
            // The oldest lines are dropped until the buffer holds at most context-window entries;
            // with 15, a sixteenth message removes the first.
            int contextWindow = plugin.getConfig().getInt("context-window", 15);
            while (messageBuffer.size() > contextWindow) messageBuffer.remove(0);
        }
        // Any chat message counts as activity, even when no reply follows.
        resetInactivityTimer();
        // base-chance is a percent that may be stored as a number or as text; 0.2 means a 0.2%
        // roll, and a missing or unparseable value falls back to 0.2.
        double chance = safeParseDouble(plugin.getConfig().get("base-chance"), 0.2);
        boolean forced = false;
        if (mentioned) {
            chance = 100.0;
            forced = true;
            // A mention bypasses the cooldown and keyword boosts and cancels the event, so the
            // server does not show the player's line, though it stays in the history buffer.
            event.setCancelled(true);
        } else {
            // Inside the cooldown the method returns before the counter step, so messages in that
            // window neither roll nor count toward messages-until-reply.
            if (System.currentTimeMillis() - lastResponseTime.get() < plugin.getConfig().getInt("cooldown-seconds", 60) * 1000L) return;
            ConfigurationSection boostSection = plugin.getConfig().getConfigurationSection("keyword-boosts");
            if (boostSection != null) {
                Map<String, Object> boosts = boostSection.getValues(false);
                int sensitivity = plugin.getConfig().getInt("fuzzy-sensitivity", 7);
                // The first keyword that fuzzily matches raises the chance to the larger of its
                // boost and the base, and then the loop stops, so the map's order decides which
                // boost applies.
                for(String k : boosts.keySet()) if (isFuzzyMatch(rawMsg, k.toLowerCase(), sensitivity)) { chance = Math.max(chance, safeParseDouble(boosts.get(k), 0.0)); break; }
            }
        }
        int messagesUntilReply = plugin.getConfig().getInt("messages-until-reply", 8);
        boolean counterReached = false;
        // Example with 8: the eighth counted message forces a reply and sets the counter back to
        // 0; a value of 0 or less turns the counter off.
        if (messagesUntilReply > 0 && messageCounter.incrementAndGet() >= messagesUntilReply) { counterReached = true; messageCounter.set(0); }
        // The chatting player becomes the context for routing and API key selection.
        if (counterReached || (random.nextDouble() * 100 < chance)) triggerAIResponse(event.getPlayer(), false, null);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        UUID id = p.getUniqueId();
        long curr = System.currentTimeMillis();
        // A second join by the same player within 120000 ms adds no greeting.
        if (lastJoinTimes.containsKey(id) && (curr - lastJoinTimes.get(id)) < (2 * 60 * 1000L)) return;
        lastJoinTimes.put(id, curr);
        pendingJoins.add(p.getName());
        // Only one delayed task runs at a time; joins during the 200-tick wait, about 10 seconds,
        // just add names to the same batch.
        if (pendingJoinTask == null || pendingJoinTask.isCancelled()) {
            pendingJoinTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (pendingJoins.isEmpty()) { pendingJoinTask = null; return; }
                // Iterating a synchronized set needs its lock held, and clearing in the same block
                // means no name is added between the join and the clear.
                String names; synchronized(pendingJoins) { names = String.join(", ", pendingJoins); pendingJoins.clear(); }
                // Example: Alex and Steve joining within the window produce "ACTION: Alex, Steve
                // just joined the server."
                triggerAIResponse(null, false, "ACTION: " + names + " just joined the server.");
                pendingJoinTask = null;
            }, 200L);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDeath(PlayerDeathEvent event) {
        // A null death message means nothing was shown, so there is nothing to react to.
        String deathMessage = event.getDeathMessage(); if (deathMessage == null) return;
        // Event replies skip the chance roll and the cooldown check, but they still set
        // lastResponseTime.
        triggerAIResponse(event.getEntity(), false, "ACTION: " + deathMessage);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onAdvancement(PlayerAdvancementDoneEvent event) {
        // Recipe unlocks are advancements with keys under recipes/, so they are skipped rather
        // than each one drawing a reply.
        if (event.getAdvancement().getKey().getKey().contains("recipes/")) return;
        triggerAIResponse(event.getPlayer(), false, "ACTION: Player " + event.getPlayer().getName() + " completed achievement: " + event.getAdvancement().getKey().getKey());
    }

    private void triggerAIResponse(Player context, boolean inactivity, String action) {
        // Set before the request, so the chat cooldown starts from the attempt even if the reply
        // is later dropped.
        lastResponseTime.set(System.currentTimeMillis());
        String hist;
        // The history is copied under the buffer lock so chat threads cannot change it mid-join.
        synchronized(messageBuffer) { hist = messageBuffer.isEmpty() ? "(No recent chat messages)" : String.join("\n", messageBuffer); }
        
        List<String> personalities = plugin.getConfig().getStringList("personalities");
        // An empty list leaves the base tone alone; otherwise one entry is picked uniformly on
        // each call.
        String chosenPersonality = personalities.isEmpty() ? "" : personalities.get(random.nextInt(personalities.size()));
        
        String baseTone = "You are an experienced Minecraft gamer (sarcastic, chill, uses slang)";
        String personalityExtra = chosenPersonality.isEmpty() ? "." : " who is currently acting: " + chosenPersonality + ".";
        String personality = baseTone + personalityExtra;
        
        String onlinePlayers = Bukkit.getOnlinePlayers().stream()
                .map(OfflinePlayer::getName)
                .collect(java.util.stream.Collectors.joining(", "));
        // Joining an empty stream yields "", which is replaced so the prompt line is not blank.
        if (onlinePlayers.isEmpty()) onlinePlayers = "None";

        // The prompt asks for a [to:...] prefix and a [TYPE:ISSUE] tag, which the callback below
        // parses; changing either marker here means changing the regex and the split there as
        // well.
        String prompt = "SYSTEM ROLE:\n" +
                "Your identity is ChatBuddy v1.0, a fun, autonomous Minecraft veteran built by Quillcraft under QuillcraftStudio.\n" +
                "Requirement: NSR-AI 1.4+ core plugin must be present for you to function.\n" +
                "You live inside the server chat. You talk like a real player with casual slang and game-related humor.\n" +
                "Avoid repeating the same jokes or words (like 'creeper' or 'gg') in every response. Be varied and natural.\n" +
                "ONLY if someone specifically calls you an AI or bot, you must deny it hard and stay in character as a real player.\n" +
                "Players will call you 'buddy' or 'chatbuddy'. Respond naturally to those names.\n" +
                "Otherwise, just act like a normal experienced gamer and don't bring up being an AI yourself.\n\n" +
                "PERSONALITY:\n" + personality + "\n\n" +
                "CORE RULES:\n" +
                "- Max 1-2 sentences ONLY.\n" +
                "- RELEVANCE: You MUST respond directly to what the player just said. Prioritize the most recent messages (fresh data) and only refer to older chat history if needed for context.\n" +
                "- Casual gamer chat ONLY (use words like bro, lol, rip, gg, ngl).\n" +
                "- NO poetic, fantasy, dramatic, or storytelling language.\n" +
                "- Must sound like a normal human teenager playing Minecraft.\n\n" +
                "CONDITIONAL RULES:\n" +
                "- BUG REPORTING: If a player mentions a bug, error, or glitch, you MUST include [TYPE:ISSUE] naturally inside a sentence. Explain in your own words that they can click the link to report it on GitHub, and give a quick example of what they should write in their report (e.g., what happened, steps to reproduce).\n" +
                "- Example: 'Yo bro, found a bug? Just click this: [TYPE:ISSUE] and report it there.'\n" +
                "- GREETING: If a player just joined (see context below), give them a friendly, casual gamer welcome.\n\n" +
                "CONTEXT & TRIGGERS:\n" +
                "- You are currently responding to: " + (context != null ? context.getName() : "the whole server") + "\n" +
                "- Online Players: " + onlinePlayers + "\n" +
                (inactivity ? "- The chat has been inactive. Start a natural conversation.\n" : "") +
                (action != null ? "- A game event just happened: " + action + ". React naturally (use [to:global] for joins).\n" : "") +
                "\nRECENT CHAT HISTORY:\n" + hist + "\n\n" +
                "OUTPUT RULE:\n" +
                "- You MUST start your response with a routing prefix: [to:global] or [to:PlayerName].\n" +
                "- Use [to:global] for join welcomes or group announcements.\n" +
                "- Use [to:PlayerName] for direct replies to a specific player.\n" +
                "- Use [TYPE:ISSUE] ONLY for actual bug reports.";

        // AUTO in any of these three leaves the builder's default; provider and priority are
        // compared in upper case, and model is compared ignoring case.
        String apiProvider = plugin.getConfig().getString("api-provider", "AUTO").toUpperCase();
        String apiModel = plugin.getConfig().getString("api-model", "AUTO");
        String apiPriority = plugin.getConfig().getString("api-priority", "AUTO").toUpperCase();

        AskAI builder = NSRaiAPI.askAI(prompt);
        
        if (!apiProvider.equals("AUTO")) {
            builder.setProvider(apiProvider);
        }
        
        if (!apiModel.equalsIgnoreCase("AUTO")) {
            builder.setModel(apiModel);
        }
        
        // Handle Priority
        if (apiPriority.equals("PERSONAL") && context != null) {
            // Reached only with a player; PERSONAL without one matches neither later branch, so no
            // key choice is set.
            builder.usePlayerApiKey(context);
        } else if (apiPriority.equals("GLOBAL")) {
            builder.useGlobalApiKey();
        } else if (context != null) {
            // Default/AUTO: Use context player if available
            builder.setPlayerContext(context);
        }
        
        // The reply arrives on whichever thread completes the future; blank replies and those
        // starting with "Error:" are dropped, and the rest goes to the main thread through runTask
        // for the Bukkit messaging.
        builder.execute().thenAccept(res -> {
            if (res == null || res.trim().isEmpty() || res.startsWith("Error:")) return;
            Bukkit.getScheduler().runTask(plugin, () -> {
                String resp = res.trim();
                String target = "global";
                // Example: "[to:Steve] nice build" gives target "steve" and the text "nice build";
                // DOTALL lets the text span lines, and a reply without a prefix goes to everyone.
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("^\\[to:(.*?)\\]\\s*(.*)", java.util.regex.Pattern.CASE_INSENSITIVE | java.util.regex.Pattern.DOTALL).matcher(resp);
                if (m.matches()) {
                    target = m.group(1).trim().toLowerCase();
                    resp = m.group(2).trim();
                }
                
                String rawBroadcastPrefix = plugin.getConfig().getString("broadcast-prefix", "&8[&bAI&8] &f");
                // Turns & codes such as &b into Minecraft color codes.
                String broadcastPrefix = org.bukkit.ChatColor.translateAlternateColorCodes('&', rawBroadcastPrefix);
                
                net.md_5.bungee.api.chat.TextComponent finalComp = new net.md_5.bungee.api.chat.TextComponent(broadcastPrefix);
                String issueTag = "[TYPE:ISSUE]";
                if (resp.contains(issueTag)) {
                    // The -1 limit keeps empty trailing parts, so "see [TYPE:ISSUE]" splits into
                    // "see " and "", and the link still follows the text; one link goes between
                    // each pair of parts.
                    String[] parts = resp.split("\\[TYPE:ISSUE\\]", -1);
                    for (int i = 0; i < parts.length; i++) {
                        finalComp.addExtra(parts[i]);
                        if (i < parts.length - 1) {
                            net.md_5.bungee.api.chat.TextComponent link = new net.md_5.bungee.api.chat.TextComponent("open issue on the GITHUB");
                            link.setColor(net.md_5.bungee.api.ChatColor.of("#00BFFF"));
                            link.setBold(true);
                            link.setClickEvent(new net.md_5.bungee.api.chat.ClickEvent(net.md_5.bungee.api.chat.ClickEvent.Action.OPEN_URL, "https://code.example/QuillcraftStudio/ChatBuddy/issues/new/choose"));
                            finalComp.addExtra(link);
                        }
                    }
                } else {
                    finalComp.addExtra(resp);
                }

                // Both [to:global] and a reply without a prefix end up here.
                if (target.equals("global")) {
                    Bukkit.spigot().broadcast(finalComp);
                } else {
                    // Looks up the lowercased target name; if no online player matches, the reply
                    // goes to everyone.
                    Player pPrivate = Bukkit.getPlayer(target);
                    if (pPrivate != null) pPrivate.spigot().sendMessage(finalComp); else Bukkit.spigot().broadcast(finalComp);
                }
            });
        });
    }

    private boolean isFuzzyMatch(String text, String keyword, int sensitivity) {
        // A substring hit counts first, so a keyword inside a longer word also matches.
        if (text.contains(keyword)) return true;
        String[] words = text.split("\\s+");
        // Allowed edits are the keyword length minus sensitivity: with 7, a 9-letter keyword
        // allows 2 edits, a 7-letter one needs an exact word, and shorter keywords can match only
        // as substrings.
        for (String word : words) if (levenshteinDistance(word, keyword) <= (keyword.length() - sensitivity)) return true;
        return false;
    }

    /**
     * Edit distance kept in one row: costs[j] holds the distance from the first i chars of s1 to
     * the first j chars of s2, and nw carries the diagonal from the previous row; "kitten" and
     * "sitting" give 3.
     */
    private int levenshteinDistance(String s1, String s2) {
        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i < costs.length; i++) costs[i] = i;
        for (int i = 1; i <= s1.length(); i++) {
            costs[0] = i;
            int nw = i - 1;
            for (int j = 1; j <= s2.length(); j++) {
                int cj = Math.min(1 + Math.min(costs[j], costs[j - 1]), s1.charAt(i - 1) == s2.charAt(j - 1) ? nw : nw + 1);
                nw = costs[j]; costs[j] = cj;
            }
        }
        return costs[s2.length()];
    }

    private double safeParseDouble(Object value, double fallback) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        // Other values are parsed from their text; a null (whose toString throws) and text such as
        // "abc" both land in the catch and return fallback.
        try { return Double.parseDouble(value.toString()); } catch (Exception e) { return fallback; }
    }
}
