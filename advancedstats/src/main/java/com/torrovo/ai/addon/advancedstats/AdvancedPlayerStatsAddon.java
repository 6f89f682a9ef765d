/*
 * Runs a Bukkit plugin that keeps per-player statistics and shows them through the /aps command.
 * When NSRaiAPI is present, it also answers free-text questions by building a prompt for it.
 * Commands from onCommand, or from the registered AI addon, pass into processCommand, which hands
 * them to stats, privacy, migration or AI handling. Stat output is filtered by PrivacyManager
 * checks on the requester and the target. AI replies may contain [TYPE:...] tags: askAI extracts
 * them, resolveTag fills them with data, and handleAIRequest runs again with that data appended. A
 * repeating task credits playtime or AFK time each minute from the lastActivity map.
 */
package com.torrovo.ai.addon.advancedstats;

import com.torrovo.ai.addon.advancedstats.util.StringUtil;
import com.torrovo.ai.api.AIAddon;
import com.torrovo.ai.api.NSRaiAPI;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

public class AdvancedPlayerStatsAddon extends JavaPlugin {

    /**
     * NSRHook.register returns without registering when NSRaiAPI.getApiVersion() is below this. It
     * returns normally in that case, so onEnable still sets nsrAvailable to true.
     */
    private static final int REQUIRED_API_VERSION = 3;
    private final String addonName = "Advanced-Player-Stats";
    private final String addonVersion = "3.0";

    private PlayerDataManager playerDataManager;
    private PrivacyManager privacyManager;
    /**
     * Maps words a user may type, including the aliases hp, loc and kdr, to the stat keys that
     * getSingleStat switches on. Its key set drives tab completion, stat validation in
     * processCommand and fuzzy matching in the fallback. It is filled once in onEnable.
     */
    private final Map<String, String> statKeywords = new HashMap<>();
    /**
     * Epoch-millisecond time of each player's last recorded activity. isAfk compares it with the
     * AFK timer, and a player with no entry counts as active.
     */
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    /**
     * Group 1 captures everything between "[TYPE:" and the next "]". For example,
     * "[TYPE:Steve,kills,deaths]" yields "Steve,kills,deaths".
     */
    private final Pattern tagPattern = Pattern.compile("\\[TYPE:([^\\]]+)\\]");
    /**
     * Set only after the reflective register call returns without throwing. handleAIRequest and
     * handleFuzzyFallback read it to choose between the AI path and keyword matching.
     */
    private boolean nsrAvailable = false;

    /**
     * Order matters here: the data folder must exist before the managers receive it, and both
     * managers must exist before the listener, the keyword map and the timer use them.
     */
    public void onEnable() {
        File dataFolder = getDataFolder();
        if (!dataFolder.exists()) dataFolder.mkdirs();

        this.playerDataManager = new PlayerDataManager(dataFolder);
        this.privacyManager = new PrivacyManager(dataFolder);

        getServer().getPluginManager().registerEvents(new StatsListener(this, playerDataManager), this);

        initializeStatKeywords();
        startUpdateTask();

        Plugin nsrAI = Bukkit.getPluginManager().getPlugin("NSR-AI");
        if (nsrAI != null && nsrAI.isEnabled()) {
            try {
                // Catching Throwable rather than Exception also covers linkage errors, such as
                // NoClassDefFoundError, that can arise when NSRHook's references to the API
                // classes are resolved. Any such failure leaves nsrAvailable false.
                Class<?> hookClass = Class.forName("com.torrovo.ai.addon.advancedstats.AdvancedPlayerStatsAddon$NSRHook");
                hookClass.getMethod("register", AdvancedPlayerStatsAddon.class).invoke(null, this);
                this.nsrAvailable = true;
                getLogger().info("NSR-AI detected! Advanced Player Stats v3.0 integrated successfully.");
            } catch (Throwable t) {
                getLogger().warning("NSR-AI detected but failed to hook. Running in standalone mode.");
            }
        } else {
            getLogger().info("NSR-AI not found. Advanced Player Stats v3.0 running in standalone mode.");
        }
    }

    @Override
    public void onDisable() { getLogger().info("Advanced Player Stats disabled."); }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command-block senders are rejected because every path below needs a Player
        // for permissions, privacy and messages. Returning true in both branches stops Bukkit from
        // printing the usage text.
        if (sender instanceof Player player) {
            String result = processCommand(player, args);
            // processCommand returns null for free-text AI queries, because that answer is sent
            // later from the asynchronous callback.
            if (result != null) player.sendMessage(result);
            return true;
        }
        sender.sendMessage(ChatColor.RED + "Only players can use this.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Each argument position is completed by a case-insensitive prefix match. For example,
        // "/aps pr" offers "privacy", and "/aps privacy kil" offers features starting with "kil".
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            options.add("stats");
            options.add("privacy");
            options.add("help");
            // migrate is suggested only to senders who would also pass the permission check in
            // handleMigration.
            if (sender.hasPermission("nsr-ai.advancedplayerstats.admin") || sender.isOp()) {
                options.add("migrate");
            }
            for (String opt : options) {
                if (opt.toLowerCase().startsWith(args[0].toLowerCase())) completions.add(opt);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("privacy")) {
            // The feature names come from PrivacyManager. "all" is added because
            // handlePrivacyCommand treats it as a bulk switch.
            List<String> options = new ArrayList<>(privacyManager.getAllFeatures());
            options.add("all");
            for (String opt : options) {
                if (opt.toLowerCase().startsWith(args[1].toLowerCase())) completions.add(opt);
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("privacy")) {
            for (String opt : List.of("on", "off")) {
                if (opt.toLowerCase().startsWith(args[2].toLowerCase())) completions.add(opt);
            }
        } else if (args.length == 2 && args[0].equalsIgnoreCase("stats")) {
            List<String> options = new ArrayList<>(statKeywords.keySet());
            options.add("all");
            for (String opt : options) {
                if (opt.toLowerCase().startsWith(args[1].toLowerCase())) completions.add(opt);
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("stats")) {
            // The third stats argument is the target player, so only names of online players are
            // suggested.
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getName().toLowerCase().startsWith(args[2].toLowerCase())) completions.add(p.getName());
            }
        }
        return completions;
    }

    /**
     * Known subcommands are matched case-insensitively. Any other first word sends the whole
     * argument line to the AI as one question and returns null.
     */
    private String processCommand(Player player, String[] args) {
        if (args.length == 0) return getStatsHelp();
        String firstArg = args[0].toLowerCase();
        if (firstArg.equals("help")) return getStatsHelp();
        if (firstArg.equals("privacy")) return handlePrivacyCommand(player, args);
        if (firstArg.equals("migrate")) return handleMigration(player);
        if (firstArg.equals("stats")) {
            // Defaulting to "all" also protects args[1] below: because "all" is a statKeywords
            // key, the lookup on args[1] is skipped when only "stats" was typed. Without that key,
            // "/aps stats" would read past the array.
            String stat = args.length >= 2 ? args[1].toLowerCase() : "all";
            String targetName = (args.length >= 3) ? args[2] : player.getName();
            // A second argument that is no stat but names a player is the target, as in
            // "/aps stats <player> [stat]".
            OfflinePlayer target = statKeywords.containsKey(stat) ? null : StringUtil.findBestPlayerMatch(args[1], 2);
            // When the second argument resolved to a player, the stat moves to the third argument.
            // For example, "/aps stats Steve kd" gives target Steve and stat "kd".
            if (target != null) stat = args.length >= 3 ? args[2].toLowerCase() : "all";
            else target = StringUtil.findBestPlayerMatch(targetName, 2);
            if (target == null) return colorize("&cPlayer not found.");
            if (stat.equals("all")) return getAllStats(player, target);
            // The typed alias is mapped to its canonical key, so "hp" reaches handleStatsCommand
            // as "health".
            if (statKeywords.containsKey(stat)) return handleStatsCommand(player, target, statKeywords.get(stat));
            return colorize("&cUnknown stat: " + stat);
        }
        handleAIRequest(player, String.join(" ", args), 0);
        return null;
    }

    /**
     * Copies .yml files from an older addon folder into this plugin's data folder, overwriting
     * files that already exist. Only admins or operators may run it.
     */
    private String handleMigration(Player player) {
        if (!player.hasPermission("nsr-ai.advancedplayerstats.admin") && !player.isOp()) {
            return colorize("&cYou do not have permission to use the migration tool.");
        }

        // The parent of the data folder is the directory holding all plugin folders, so the old
        // data is looked up in a sibling folder.
        File oldAddonDir = new File(getDataFolder().getParentFile(), "NSR-AI/addons/NSR-AI-Advanced-Player-Stats");
        if (!oldAddonDir.exists() || !oldAddonDir.isDirectory()) {
            return colorize("&cMigration failed. No old data found at: &7" + oldAddonDir.getPath());
        }

        // Counts every successful copy across the three steps below. A failed copy is logged and
        // skipped, not counted, and does not stop the others.
        int migrated = 0;

        // Migrate Data
        File oldDataDir = new File(oldAddonDir, "playerdata");
        File newDataDir = new File(getDataFolder(), "playerdata");
        if (oldDataDir.exists() && oldDataDir.isDirectory()) {
            // Files.copy does not create missing parent directories, so the target folder is made
            // first.
            if (!newDataDir.exists()) newDataDir.mkdirs();
            // listFiles returns null on an I/O error or when the path is not a directory, hence
            // the null check.
            File[] files = oldDataDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".yml")) {
                        try {
                            // REPLACE_EXISTING lets the migration run again; each run recopies and
                            // recounts the same files.
                            Files.copy(file.toPath(), new File(newDataDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                            migrated++;
                        } catch (Exception e) { getLogger().warning("Failed to migrate " + file.getName() + ": " + e.getMessage()); }
                    }
                }
            }
        }

        // Migrate Privacy Directory
        File oldPrivacyDir = new File(oldAddonDir, "playerprivacy");
        File newPrivacyDir = new File(getDataFolder(), "playerprivacy");
        if (oldPrivacyDir.exists() && oldPrivacyDir.isDirectory()) {
            if (!newPrivacyDir.exists()) newPrivacyDir.mkdirs();
            File[] files = oldPrivacyDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getName().endsWith(".yml")) {
                        try {
                            Files.copy(file.toPath(), new File(newPrivacyDir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                            migrated++;
                        } catch (Exception e) { getLogger().warning("Failed to migrate " + file.getName() + ": " + e.getMessage()); }
                    }
                }
            }
        }

        // Migrate Privacy File
        File oldPrivacyFile = new File(oldAddonDir, "privacy.yml");
        File newPrivacyFile = new File(getDataFolder(), "privacy.yml");
        if (oldPrivacyFile.exists()) {
            try {
                Files.copy(oldPrivacyFile.toPath(), newPrivacyFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                migrated++;
            } catch (Exception e) { getLogger().warning("Failed to migrate privacy.yml: " + e.getMessage()); }
        }

        return colorize("&aMigration complete! Successfully transferred &f" + migrated + " &afiles (data, privacy, and config).");
    }

    /**
     * Builds the prompt for one AI round and sends it. depth counts how many rounds of tag
     * resolution have already happened for this question.
     */
    public void handleAIRequest(Player player, String query, int depth) {
        // Recursion guard. Each round of AI tags calls back here with depth + 1, so a model that
        // keeps emitting tags gets at most four requests (depth 0 through 3). The fourth request's
        // tags are still resolved, but the follow-up call at depth 4 returns here and sends the
        // player nothing.
        if (depth > 3) return;
        // Without the hook, the question's words go straight to keyword matching against
        // statKeywords.
        if (!nsrAvailable) { handleFuzzyFallback(player, query.split(" ")); return; }

        PlayerData data = playerDataManager.getPlayerData(player);
        // The requester is also the target here, so buildStatsContext's self-bypass applies and
        // every stat of the asking player goes into the prompt.
        String context = buildStatsContext(player, data, player);

        // The stat names listed in the prompt are passed back verbatim in tags. resolveTag checks
        // privacy on them by those names, and getSingleStat returns "N/A" for any name it has no
        // case for.
        String systemPrompt = "You are StatsMaster, the AI identity of Advanced Player Stats v3.0.\n" +
                "You are currently talking to the player: " + player.getName() + ".\n" +
                "CRITICAL OUTPUT RULES:\n" +
                "1. IF YOU NEED DATA (like stats or inventory to answer the question): Output ONLY the tags and absolutely NOTHING ELSE. Do not say 'Let me check'. Just output the tags.\n" +
                "1b. CRITICAL FOR INVENTORY: If asked about inventory, you MUST output ONLY the tag [TYPE:playerName,inventory] first so the system can fetch it for you. Do not try to answer until you see INJECTED_DATA with the inventory.\n" +
                "2. ONCE YOU HAVE THE DATA (provided below as INJECTED_DATA): Write a full, conversational response. Always greet the player by name, provide friendly feedback, and answer their question fully.\n" +
                "3. Use Minecraft color codes (&a=green, &e=yellow, &c=red, &b=aqua). Highlight stat names in &e, values in &a, and negative things in &c.\n" +
                "4. PRIVACY RULES: If a stat has the value [PRIVATE], it means that player turned off that particular stat to show anybody. You MUST respectfully inform the user that this stat is private and you cannot reveal it.\n\n" +
                "AVAILABLE STATS YOU CAN REQUEST:\n" +
                "health, hunger, location, playtime, afk, afktime, deaths, kills, kd, streak, blocks_mined, blocks_placed, distance_traveled, " +
                "bow_accuracy, crossbow_accuracy, damage_dealt, damage_taken, highest_hit, shield_blocks, ores_mined, items_crafted, " +
                "items_enchanted, mob_kills, jumps, sneak_time, chat, deaths_breakdown\n\n" +
                "TAG FORMAT (USE THESE EXACTLY):\n" +
                "- [TYPE:LIST] -> All online players\n" +
                "- [TYPE:LIST,query] -> Match player names\n" +
                "- [TYPE:playerName,stats] -> Get all stats of a player\n" +
                "- [TYPE:playerName,stat1,stat2] -> Get specific stats\n" +
                "- [TYPE:playerName,inventory] -> Get the player's live inventory\n\n" +
                "COMPARING PLAYERS (MULTI-TAG SUPPORT):\n" +
                "If the user asks to compare themselves with someone else, you MUST request stats for BOTH players. Example: [TYPE:Steve,stats][TYPE:Alex,stats]\n\n" +
                "DATA:\n" + context + "\n\nQUERY: " + query;

        try {
            if (nsrAvailable) {
                // The call goes through reflection like the registration in onEnable. An exception
                // thrown while sending, wrapped by invoke, lands in the catch below; failures of
                // the asynchronous reply are handled inside askAI.
                Class<?> hookClass = Class.forName("com.torrovo.ai.addon.advancedstats.AdvancedPlayerStatsAddon$NSRHook");
                hookClass.getMethod("askAI", AdvancedPlayerStatsAddon.class, Player.class, String.class, String.class, int.class)
                        .invoke(null, this, player, query, systemPrompt, depth);
            } else {
                handleFuzzyFallback(player, query.split(" "));
            }
        } catch (Exception e) {
            handleFuzzyFallback(player, query.split(" "));
        }
    }

    /**
     * Tag grammar: "LIST" or "LIST,text" lists online names; "<name>,stats" gives all stats;
     * "<name>,inventory" gives the live inventory; "<name>,a,b" gives those stats. The name "user"
     * means the requester. Only individual stat names are trimmed, so the other parts must appear
     * without surrounding spaces.
     */
    private String resolveTag(Player requester, String tag) {
        String[] parts = tag.split(",");
        String type = parts[0];
        if (type.equalsIgnoreCase("LIST")) {
            if (parts.length > 1) {
                String search = parts[1].toLowerCase();
                // The filter is a case-insensitive substring match: "LIST,ste" matches both
                // "Steve" and "Kirsten". A bare "LIST," falls to the full list below, because
                // split drops the trailing empty part.
                return Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).filter(name -> name.toLowerCase().contains(search)).collect(Collectors.joining(", "));
            }
            return Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getName).collect(Collectors.joining(", "));
        }
        String playerName = type;
        if (playerName.equalsIgnoreCase("user")) playerName = requester.getName();
        OfflinePlayer target = StringUtil.findBestPlayerMatch(playerName, 2);
        if (target == null) return "Player not found.";
        PlayerData data = playerDataManager.getPlayerData(target);
        if (parts.length > 1 && parts[1].equalsIgnoreCase("stats")) {
            return buildStatsContext(target, data, requester);
        }
        if (parts.length > 1 && parts[1].equalsIgnoreCase("inventory")) {
            // Unlike the stats paths, this bypass has no self case. A player whose inventory
            // feature is off sees [PRIVATE] for their own inventory unless they hold the
            // permission or are an operator.
            boolean bypass = requester != null && (requester.hasPermission("nsr-ai.admin.privacy.bypass") || requester.isOp());
            // Privacy is checked before online status, so a hidden inventory reads [PRIVATE]
            // whether or not the target is online.
            if (!privacyManager.isFeatureEnabled(target, "inventory") && !bypass) return "[PRIVATE]";
            if (!target.isOnline()) return "Offline (Inventory unavailable)";
            return buildInventoryGrid(target.getPlayer());
        }
        if (parts.length > 1) {
            boolean bypass = requester != null && (requester.hasPermission("nsr-ai.admin.privacy.bypass") || requester.isOp() || requester.getUniqueId().equals(target.getUniqueId()));
            // The "stats" feature is a master switch: when it is off, every requested stat is
            // hidden unless bypass holds. When it is on, each stat's own flag decides.
            boolean globalPrivate = !privacyManager.isFeatureEnabled(target, "stats") && !bypass;
            StringBuilder result = new StringBuilder(target.getName() + " stats: ");
            for (int i = 1; i < parts.length; i++) {
                String stat = parts[i].trim();
                boolean visible = bypass || (!globalPrivate && privacyManager.isFeatureEnabled(target, stat));
                // The result keeps a trailing separator. For "Steve,kills,kd" with kills hidden,
                // it reads "Steve stats: kills: [PRIVATE], kd: 1.50, ".
                result.append(stat).append(": ").append(visible ? getSingleStat(data, target, stat) : "[PRIVATE]").append(", ");
            }
            return result.toString();
        }
        // Reached for a tag with only a player name, such as [TYPE:Steve].
        return "Invalid tag format.";
    }

    /**
     * Renders armor, off-hand and the 36 storage slots as text for the AI prompt or the chat
     * command.
     */
    private String buildInventoryGrid(Player target) {
        PlayerInventory inv = target.getInventory();
        StringBuilder sb = new StringBuilder("Inventory for " + target.getName() + ":\n");
        
        sb.append("[ARMOR]\n");
        sb.append("Helmet: ").append(formatItem(inv.getHelmet())).append(" | ");
        sb.append("Chestplate: ").append(formatItem(inv.getChestplate())).append("\n");
        sb.append("Leggings: ").append(formatItem(inv.getLeggings())).append(" | ");
        sb.append("Boots: ").append(formatItem(inv.getBoots())).append("\n\n");
        
        sb.append("[OFF-HAND]\n");
        sb.append(formatItem(inv.getItemInOffHand())).append("\n\n");
        
        sb.append("[MAIN INVENTORY (9x4 Grid)]\n");
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 9; col++) {
                // The hotbar (slots 0-8) is listed as the last row
                int slot = (row == 3) ? col : 9 + (row * 9) + col;
                sb.append("[").append(formatItem(inv.getItem(slot))).append("] ");
            }
            sb.append("\n");
        }
        return sb.toString();
    }
    
    private String formatItem(ItemStack item) {
        // Both null and AIR count as empty, since either can mark an empty slot. A stack prints as
        // amount and material name, such as "16x OAK_LOG".
        if (item == null || item.getType() == Material.AIR) return "empty";
        return item.getAmount() + "x " + item.getType().toString();
    }

    /**
     * Renders every tracked stat as colored lines, putting [PRIVATE] in place of any value the
     * requester may not see. Health comes from the stored PlayerData value here, while
     * getSingleStat reads live health.
     */
    private String buildStatsContext(OfflinePlayer target, PlayerData data, Player requester) {
        StringBuilder sb = new StringBuilder();
        // Bypass holds for the privacy-bypass permission, for operators, or when a player views
        // their own stats.
        boolean bypass = requester != null && (requester.hasPermission("nsr-ai.admin.privacy.bypass") || requester.isOp() || requester.getUniqueId().equals(target.getUniqueId()));
        boolean globalPrivate = !privacyManager.isFeatureEnabled(target, "stats") && !bypass;
        
        // Bypass is checked first, then the "stats" master switch, then the flag for the single
        // feature.
        Predicate<String> isVisible = feature -> {
            if (bypass) return true;
            if (globalPrivate) return false;
            return privacyManager.isFeatureEnabled(target, feature);
        };

        sb.append(colorize("&7Health: &f")).append(isVisible.test("health") ? String.format("%.1f/20", data.getHealth()) : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Hunger: &f")).append(isVisible.test("hunger") ? (target.isOnline() ? ((Player) target).getFoodLevel() : "N/A") : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Playtime: &f")).append(isVisible.test("playtime") ? StringUtil.formatDuration(data.getTimePlayed()) : "[PRIVATE]").append("\n");
        sb.append(colorize("&7AFK: &f")); 
        if (isVisible.test("afk")) {
            sb.append(isAfk(target.getUniqueId()) ? "Yes" : "No");
            // afktime appears only as a suffix to afk, so hiding afk hides the AFK duration too,
            // even when afktime itself is visible.
            if (isVisible.test("afktime")) sb.append(" (").append(StringUtil.formatDuration(data.getTotalAfkTime())).append(")");
        } else {
            sb.append("[PRIVATE]");
        }
        sb.append("\n");
        sb.append(colorize("&7Kills: &f")).append(isVisible.test("kills") ? data.getPlayersKilled() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Deaths: &f")).append(isVisible.test("deaths") ? data.getTimesKilled() : "[PRIVATE]").append("\n");
        // With zero deaths, the kill count itself is shown; the int branch of the ternary is
        // promoted to double, so %.2f always gets a double. For example, 5 kills and 0 deaths
        // gives "5.00", and 3 kills and 2 deaths gives "1.50".
        sb.append(colorize("&7K/D Ratio: &f")).append(isVisible.test("kd") ? String.format("%.2f", data.getTimesKilled() == 0 ? data.getPlayersKilled() : (double) data.getPlayersKilled() / data.getTimesKilled()) : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Kill Streak: &f")).append(isVisible.test("streak") ? data.getPvpStreak() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Blocks Mined: &f")).append(isVisible.test("blocks_mined") ? data.getBlocksBroken() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Blocks Placed: &f")).append(isVisible.test("blocks_placed") ? data.getBlocksPlaced() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Distance Traveled: &f")).append(isVisible.test("distance_traveled") ? (data.getDistanceTraveled() + "m") : "[PRIVATE]").append("\n");
        // Zero shots prints "0%" instead of formatting 0.0/0, which would be NaN. For example, 7
        // hits from 20 shots gives 35.0%.
        sb.append(colorize("&7Bow Accuracy: &f")).append(isVisible.test("bow_accuracy") ? (data.getArrowsShot() == 0 ? "0%" : String.format("%.1f%%", ((double) data.getArrowsHit() / data.getArrowsShot()) * 100.0)) : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Crossbow Accuracy: &f")).append(isVisible.test("crossbow_accuracy") ? (data.getCrossbowShots() == 0 ? "0%" : String.format("%.1f%%", ((double) data.getCrossbowHits() / data.getCrossbowShots()) * 100.0)) : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Damage Dealt: &f")).append(isVisible.test("damage_dealt") ? String.format("%.1f", data.getTotalDamageDealt()) : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Damage Taken: &f")).append(isVisible.test("damage_taken") ? String.format("%.1f", data.getTotalDamageTaken()) : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Highest Hit: &f")).append(isVisible.test("highest_hit") ? String.format("%.1f", data.getHighestSingleHit()) : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Shield Blocks: &f")).append(isVisible.test("shield_blocks") ? data.getShieldBlocks() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Ores Mined: &f")).append(isVisible.test("ores_mined") ? data.getOresMined() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Mob Kills: &f")).append(isVisible.test("mob_kills") ? data.getMobKills() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Items Crafted: &f")).append(isVisible.test("items_crafted") ? data.getItemsCrafted() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Items Enchanted: &f")).append(isVisible.test("items_enchanted") ? data.getItemsEnchanted() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Jumps: &f")).append(isVisible.test("jumps") ? data.getJumps() : "[PRIVATE]").append("\n");
        // Integer division by 20 drops the remainder, so a stored 130 shows as "6s".
        sb.append(colorize("&7Sneak Time: &f")).append(isVisible.test("sneak_time") ? (data.getSneakTime() / 20) + "s" : "[PRIVATE]").append("\n");
        // The zero-chat guard avoids dividing by zero when computing the average message length.
        sb.append(colorize("&7Total Chats: &f")).append(isVisible.test("chat") ? (data.getTotalChats() + " (Avg " + (data.getTotalChats() == 0 ? 0 : data.getTotalChatChars() / data.getTotalChats()) + " chars)") : "[PRIVATE]").append("\n");
        // One deaths_breakdown flag controls all three breakdown lines.
        sb.append(colorize("&7Deaths (By Player): &f")).append(isVisible.test("deaths_breakdown") ? data.getDeathsByPlayer() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Deaths (By Mob): &f")).append(isVisible.test("deaths_breakdown") ? data.getDeathsByMob() : "[PRIVATE]").append("\n");
        sb.append(colorize("&7Deaths (By Environment): &f")).append(isVisible.test("deaths_breakdown") ? data.getDeathsByEnvironment() : "[PRIVATE]");
        return sb.toString();
    }

    /**
     * Used when the AI is absent, fails, or replies with an error-like message. It shows the one
     * stat whose keyword best matches the whole question, always for the asking player. The second
     * notice depends only on nsrAvailable, not on why the fallback ran.
     */
    private void handleFuzzyFallback(Player player, String[] args) {
        String input = String.join(" ", args);
        String bestKeyword = StringUtil.findBestMatch(input, List.copyOf(statKeywords.keySet()));
        if (bestKeyword != null) {
            String stat = statKeywords.get(bestKeyword);
            player.sendMessage(colorize("&e[Fallback] &7AI unavailable. Showing stat for: &f" + bestKeyword));
            // Requester and target are the same player, so the self-bypass applies. A keyword
            // mapped to "all" prints the full stat sheet.
            player.sendMessage(handleStatsCommand(player, player, stat));
        } else {
            player.sendMessage(colorize("&c[APS] &7Service unavailable or question unclear."));
        }
        
        if (!nsrAvailable) {
            player.sendMessage(colorize("&7&o(Standalone Mode: Fuzzy keyword matching used as NSR-AI is missing.)"));
        } else {
            player.sendMessage(colorize("&c&o(No valid API key found, so no natural language response was generated.)"));
        }
    }

    /**
     * Keys are what users may type and values are canonical stat keys. "stats" and "all" both map
     * to "all", which handleStatsCommand routes to the full sheet. location and inventory exist
     * only as single stats and do not appear in buildStatsContext.
     */
    private void initializeStatKeywords() {
        statKeywords.put("health", "health"); statKeywords.put("hp", "health");
        statKeywords.put("hunger", "hunger");
        statKeywords.put("location", "location"); statKeywords.put("loc", "location");
        statKeywords.put("playtime", "playtime");
        statKeywords.put("deaths", "deaths");
        statKeywords.put("kills", "kills");
        statKeywords.put("kd", "kd"); statKeywords.put("kdr", "kd");
        statKeywords.put("blocks_mined", "blocks_mined");
        statKeywords.put("blocks_placed", "blocks_placed");
        statKeywords.put("distance_traveled", "distance_traveled");
        statKeywords.put("streak", "streak");
        statKeywords.put("afk", "afk");
        statKeywords.put("afktime", "afktime");
        statKeywords.put("stats", "all"); statKeywords.put("all", "all");
        statKeywords.put("bow_accuracy", "bow_accuracy");
        statKeywords.put("crossbow_accuracy", "crossbow_accuracy");
        statKeywords.put("damage_dealt", "damage_dealt");
        statKeywords.put("damage_taken", "damage_taken");
        statKeywords.put("highest_hit", "highest_hit");
        statKeywords.put("shield_blocks", "shield_blocks");
        statKeywords.put("ores_mined", "ores_mined");
        statKeywords.put("items_crafted", "items_crafted");
        statKeywords.put("items_enchanted", "items_enchanted");
        statKeywords.put("mob_kills", "mob_kills");
        statKeywords.put("jumps", "jumps");
        statKeywords.put("sneak_time", "sneak_time");
        statKeywords.put("chat", "chat");
        statKeywords.put("deaths_breakdown", "deaths_breakdown");
        statKeywords.put("inventory", "inventory");
    }

    private String getStatsHelp() {
        return colorize("&a&l--- Advanced Player Stats Help ---\n&e/aps stats all [player] &7- View a player's full stats\n&e/aps stats <stat> [player] &7- View a specific stat\n&e/aps privacy <feature> [on|off] &7- Manage privacy settings\n&b/aps <question> &7- Ask the StatsMaster AI a question directly!");
    }

    /**
     * "on" marks a feature as shown to others, since isFeatureEnabled returning true is what makes
     * a stat visible elsewhere.
     */
    private String handlePrivacyCommand(Player player, String[] args) {
        if (args.length < 2) return colorize("&cUsage: /aps privacy <all|feature> [on|off]");
        String feature = args[1].toLowerCase();
        String value = args.length > 2 ? args[2].toLowerCase() : null;

        if (feature.equals("all")) {
            if (value == null) return colorize("&cUsage: /aps privacy all <on|off>");
            // Any value other than "on" counts as off, so "/aps privacy all yes" hides everything.
            boolean enabled = value.equals("on");
            for (String f : privacyManager.getAllFeatures()) {
                privacyManager.setFeatureEnabled(player, f, enabled);
            }
            return colorize("&aPrivacy for ALL stats set to " + (enabled ? "ON" : "OFF") + ".");
        }

        // The typed name is resolved through StringUtil.findBestMatch against PrivacyManager's
        // features, so the confirmation names the resolved feature rather than the raw input.
        String bestMatch = StringUtil.findBestMatch(feature, privacyManager.getAllFeatures());
        if (bestMatch == null) return colorize("&cUnknown privacy feature: " + feature);
        // Without an on/off argument, the current setting is flipped.
        boolean enabled = (value != null) ? value.equals("on") : !privacyManager.isFeatureEnabled(player, bestMatch);
        privacyManager.setFeatureEnabled(player, bestMatch, enabled);
        return colorize("&aPrivacy for '" + bestMatch + "' set to " + (enabled ? "ON" : "OFF") + ".");
    }

    /**
     * Returns a one-line colored answer for one stat, or a privacy notice. Callers pass canonical
     * keys from statKeywords.
     */
    private String handleStatsCommand(Player requester, OfflinePlayer target, String stat) {
        if (stat.equals("all")) return getAllStats(requester, target);
        boolean bypass = requester != null && (requester.hasPermission("nsr-ai.admin.privacy.bypass") || requester.isOp() || requester.getUniqueId().equals(target.getUniqueId()));
        boolean globalPrivate = !privacyManager.isFeatureEnabled(target, "stats") && !bypass;
        // && binds tighter than ||, so this reads: master switch off, or (this stat off and no
        // bypass).
        if (globalPrivate || !privacyManager.isFeatureEnabled(target, stat) && !bypass) return colorize("&c" + target.getName() + "'s " + stat + " is private.");
        PlayerData data = playerDataManager.getPlayerData(target);
        return colorize("&a&l" + target.getName() + " " + stat + ": &f" + getSingleStat(data, target, stat));
    }

    private String getAllStats(Player requester, OfflinePlayer target) {
        PlayerData data = playerDataManager.getPlayerData(target);
        return colorize("&a&l--- " + target.getName() + " Stats ---\n") + buildStatsContext(target, data, requester);
    }

    /**
     * Switches on canonical stat keys and returns a display value. Values that need a live player
     * report Offline for offline targets. Unknown keys, including "all", return "N/A", so callers
     * route "all" elsewhere first.
     */
    private String getSingleStat(PlayerData data, OfflinePlayer target, String stat) {
        switch (stat) {
            case "health": return target.isOnline() ? String.format("%.1f/20", target.getPlayer().getHealth()) : "Offline";
            case "hunger": return target.isOnline() ? (target.getPlayer().getFoodLevel() + "/20") : "Offline";
            case "playtime": return StringUtil.formatDuration(data.getTimePlayed());
            case "deaths": return String.valueOf(data.getTimesKilled());
            case "kills": return String.valueOf(data.getPlayersKilled());
            case "kd": return String.format("%.2f", data.getTimesKilled() == 0 ? data.getPlayersKilled() : (double) data.getPlayersKilled() / data.getTimesKilled());
            case "streak": return String.valueOf(data.getPvpStreak());
            case "distance_traveled": return (data.getDistanceTraveled() + "m");
            case "location": return target.isOnline() ? target.getPlayer().getWorld().getName() : "Offline";
            case "bow_accuracy": return data.getArrowsShot() == 0 ? "0%" : String.format("%.1f%%", ((double) data.getArrowsHit() / data.getArrowsShot()) * 100.0);
            case "crossbow_accuracy": return data.getCrossbowShots() == 0 ? "0%" : String.format("%.1f%%", ((double) data.getCrossbowHits() / data.getCrossbowShots()) * 100.0);
            case "damage_dealt": return String.format("%.1f", data.getTotalDamageDealt());
            case "damage_taken": return String.format("%.1f", data.getTotalDamageTaken());
            case "highest_hit": return String.format("%.1f", data.getHighestSingleHit());
            case "shield_blocks": return String.valueOf(data.getShieldBlocks());
            case "ores_mined": return String.valueOf(data.getOresMined());
            case "blocks_mined": return String.valueOf(data.getBlocksBroken());
            case "blocks_placed": return String.valueOf(data.getBlocksPlaced());
            case "items_crafted": return String.valueOf(data.getItemsCrafted());
            case "items_enchanted": return String.valueOf(data.getItemsEnchanted());
            case "mob_kills": return String.valueOf(data.getMobKills());
            case "jumps": return String.valueOf(data.getJumps());
            case "sneak_time": return (data.getSneakTime() / 20) + "s";
            case "afk": return isAfk(target.getUniqueId()) ? "Yes" : "No";
            case "afktime": return StringUtil.formatDuration(data.getTotalAfkTime());
            case "chat": return data.getTotalChats() + " chats (Avg " + (data.getTotalChats() == 0 ? 0 : data.getTotalChatChars() / data.getTotalChats()) + " chars)";
            case "deaths_breakdown": return "Player: " + data.getDeathsByPlayer() + " | Mob: " + data.getDeathsByMob() + " | Env: " + data.getDeathsByEnvironment();
            // The leading newline starts the grid on its own line after the "name inventory:"
            // prefix.
            case "inventory": return "\n" + (target.isOnline() ? buildInventoryGrid(target.getPlayer()) : "Offline (Inventory unavailable)");
            default: return "N/A";
        }
    }

    /**
     * The timer is scheduled as a synchronous Bukkit task, with a first run and a period of 1200
     * ticks each. Every online player's data is saved on every run.
     */
    private void startUpdateTask() {
        new BukkitRunnable() {
            @Override public void run() {
                for (Player p : Bukkit.getOnlinePlayers()) {
                    PlayerData data = playerDataManager.getPlayerData(p);
                    // The timer runs every 1200 ticks, which is 60 s, and adds 60 to exactly one
                    // counter, either AFK time or playtime.
                    if (isAfk(p.getUniqueId())) {
                        data.setTotalAfkTime(data.getTotalAfkTime() + 60);
                        // The notice goes out on every run while the player stays AFK, not only
                        // when they first become AFK.
                        sendAfkNotification(p);
                    } else data.setTimePlayed(data.getTimePlayed() + 60);
                    playerDataManager.savePlayerData(p, data);
                }
            }
        }.runTaskTimer(this, 20L * 60, 20L * 60);
    }

    /**
     * Recipient entries equal to CONSOLE, ignoring case, go to the console. Other entries are
     * looked up as online player names, and names not online are skipped. The minutes in the
     * message are the configured threshold, not the measured AFK time.
     */
    private void sendAfkNotification(Player afkPlayer) {
        List<String> recipients = privacyManager.getAdminRecipients();
        String message = colorize("&e[AFK] &f" + afkPlayer.getName() + " has been AFK for " + privacyManager.getAfkTimer() + " minutes.");

        for (String recipient : recipients) {
            if (recipient.equalsIgnoreCase("CONSOLE")) {
                Bukkit.getConsoleSender().sendMessage(message);
            } else {
                Player admin = Bukkit.getPlayer(recipient);
                if (admin != null) {
                    admin.sendMessage(message);
                }
            }
        }
    }

    /**
     * Records the current time as the player's last activity; removeActivity drops the entry,
     * after which isAfk treats the player as active.
     */
    public void updateActivity(UUID uuid) { lastActivity.put(uuid, System.currentTimeMillis()); }
    public void removeActivity(UUID uuid) { lastActivity.remove(uuid); }
    public boolean isAfk(UUID uuid) {
        // Converts the threshold from minutes to milliseconds. For example, a 5-minute timer gives
        // 300000 ms, and a player idle for 300001 ms or more is AFK. A missing entry gives a
        // difference of 0, so that player is never AFK.
        long afkTime = privacyManager.getAfkTimer() * 60L * 1000L;
        return (System.currentTimeMillis() - lastActivity.getOrDefault(uuid, System.currentTimeMillis())) > afkTime;
    }
    /**
     * Turns &-prefixed codes into Bukkit color codes, so "&aHi" becomes green "Hi".
     */
    public String colorize(String msg) { return ChatColor.translateAlternateColorCodes('&', msg); }
    public String getAddonName() { return addonName; }
    public String getAddonVersion() { return addonVersion; }
    /**
     * NSRHook.askAI calls this for each tag found in a reply.
     */
    public String resolveTagForAI(Player p, String tag) { return resolveTag(p, tag); }
    public Pattern getTagPattern() { return tagPattern; }

    /**
     * Holds the code that calls NSRaiAPI. onEnable and handleAIRequest reach it only by
     * reflection.
     */
    private static class NSRHook {
        private static boolean available = false;
        public static void register(AdvancedPlayerStatsAddon plugin) {
            if (NSRaiAPI.getApiVersion() < REQUIRED_API_VERSION) return;
            // Registers the addon under the alias "aps" and routes its commands to processCommand,
            // so both entry points share one dispatcher.
            NSRaiAPI.registerPlugin(plugin, new AIAddon() {
                @Override public String getAlias() { return "aps"; }
                @Override public String onCommand(Player player, String[] args) { return plugin.processCommand(player, args); }
                @Override public String getName() { return plugin.getAddonName(); }
                @Override public String getVersion() { return plugin.getAddonVersion(); }
                @Override public String getAuthor() { return "StatsAuthor"; }
                @Override public String getDescription() { return "Advanced Player Stats with Recursive AI Reasoning"; }
                @Override public Map<String, String> getCommands() { return Map.of("stats [stat] [player]", "View stats", "privacy <feature>", "Toggle privacy"); }
                @Override public Map<String, String> getFeatures() { return Map.of("recursive_ai", "Recursive multi-step AI data querying"); }
            });
            available = true;
        }
        public static boolean isAvailable() { return available; }
        /**
         * Sends the prompt asynchronously and handles the reply in a callback. A reply that is
         * empty, starts with "error:", or contains one of the listed key, billing, limit, quota or
         * configuration phrases, ignoring case, takes the fallback. Exceptions thrown during the
         * request also take the fallback through exceptionally.
         */
        public static void askAI(AdvancedPlayerStatsAddon plugin, Player player, String query, String systemPrompt, int depth) {
            NSRaiAPI.askAI(systemPrompt).setPlayerContext(player).execute().thenAccept(response -> {
                if (response == null || response.isEmpty() || response.toLowerCase().contains("no api key") || response.toLowerCase().contains("no valid api key") || 
                    response.toLowerCase().contains("api key not found") || response.toLowerCase().contains("invalid api key") || 
                    response.toLowerCase().contains("billing") || response.toLowerCase().contains("limit") || response.toLowerCase().contains("quota") || 
                    response.toLowerCase().contains("not configured") || response.toLowerCase().startsWith("error:")) {
                    plugin.handleFuzzyFallback(player, query.split(" "));
                    return;
                }
                // When a reply holds any tag, none of its text reaches the player. Only a tag-free
                // reply is shown, which is why the prompt asks for tags alone when data is needed.
                Matcher matcher = plugin.getTagPattern().matcher(response);
                List<String> tags = new ArrayList<>();
                while (matcher.find()) tags.add(matcher.group(1));
                if (tags.isEmpty()) player.sendMessage(plugin.colorize("&a&l[StatsMaster] &f" + response));
                else {
                    StringBuilder resolvedData = new StringBuilder("INJECTED_DATA:\n");
                    // Each line pairs a tag with its resolved value, for example "[Steve,kills] ->
                    // Steve stats: kills: 4, ".
                    for (String tag : tags) resolvedData.append("[").append(tag).append("] -> ").append(plugin.resolveTagForAI(player, tag)).append("\n");
                    // query already contains the data from earlier rounds, so each deeper request
                    // carries the original question plus all the data gathered so far.
                    plugin.handleAIRequest(player, query + "\n\nFOLLOW_UP_DATA:\n" + resolvedData.toString(), depth + 1);
                }
            }).exceptionally(ex -> { plugin.handleFuzzyFallback(player, query.split(" ")); return null; });
        }
    }
}
