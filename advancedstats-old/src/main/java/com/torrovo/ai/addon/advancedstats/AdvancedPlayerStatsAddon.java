/*
 * Tracks per-player statistics for an NSR-AI addon and answers chat-style requests for stats and
 * privacy settings. Bukkit event handlers stamp each player's last activity time and raise
 * counters; each handler loads the player's record through PlayerDataManager, changes it and saves
 * it straight back. A repeating one-minute task adds either a played minute or an AFK minute to
 * every online player, judging AFK from those timestamps against PrivacyManager's timer. onCommand
 * splits the words into a stat alias and a player name, checks the target's privacy switch for
 * that stat and builds a colour-coded reply. onEnable must run first, because it creates the two
 * managers that every handler and the task use.
 */
package com.torrovo.ai.addon.advancedstats;

import com.torrovo.ai.addon.advancedstats.util.StringUtil;
import com.torrovo.ai.plugin.addons.Addon;
import com.torrovo.ai.plugin.api.NSRaiAPI;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AdvancedPlayerStatsAddon implements Addon, Listener {

    private NSRaiAPI api;
    private String addonName;
    private String addonVersion = "1.0.2";
    private PlayerDataManager playerDataManager;
    private PrivacyManager privacyManager;
    /**
     * Maps each accepted request word to the stat name it stands for, for example hp to health and
     * kdr to kd; filled by initializeStatKeywords during onEnable.
     */
    private final Map<String, String> statKeywords = new HashMap<>();
    /**
     * Keyed by UUID; an entry is written by move, chat, block, join and death events and removed
     * on quit, so a player with no entry is never counted as AFK. Chat writes it from its async
     * thread, hence the concurrent map.
     */
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>(); // For AFK detection
    /**
     * Per-player part of a block walked but not yet added to the stored distance.
     */
    private final Map<UUID, Double> distanceBuffer = new HashMap<>();
    /**
     * Handle of the one-minute timer, kept so onDisable can cancel it.
     */
    private BukkitTask updateTask;

    @Override
    public void onEnable(NSRaiAPI api) {
        this.api = api;
        this.addonName = "NSR-AI-Advanced-Player-Stats";
        this.addonVersion = "1.0";
        this.api.getLogger().info("Successfully hooked into NSR-AI for addon: " + addonName);

        // The folder is addons/<addonName> under the plugin's data folder; getName() reads the
        // field set just above, so that assignment must come first.
        File addonsFolder = new File(api.getPlugin().getDataFolder(), "addons");
        File addonFolder = new File(addonsFolder, getName());
        if (!addonFolder.exists()) {
            addonFolder.mkdirs();
        }
        this.playerDataManager = new PlayerDataManager(api, addonFolder);

        this.privacyManager = new PrivacyManager(addonFolder);

        // Registered only after both managers exist, because every handler reads or writes player
        // data through them as soon as events arrive.
        this.api.getPlugin().getServer().getPluginManager().registerEvents(this, this.api.getPlugin());

        initializeStatKeywords();
        startUpdateTask();
    }

    private String getPermissionDeniedMessageCompat() {
        try {
            java.lang.reflect.Method method = api.getClass().getMethod("getPermissionDeniedMessage");
            return (String) method.invoke(api);
        } catch (Exception e) {
            try {
                Object plugin = api.getPlugin();
                java.lang.reflect.Method method = plugin.getClass().getMethod("getPermissionDeniedMessage");
                return (String) method.invoke(plugin);
            } catch (Exception ex) {
                return "&cYou do not have permission to do that.";
            }
        }
    }

    /**
     * Calls the API's colorize(String) by reflection when it exists; any failure, including a
     * missing method, falls back to Bukkit's translation of '&' codes into colour codes.
     */
    private String colorizeCompat(String message) {
        try {
            java.lang.reflect.Method method = api.getClass().getMethod("colorize", String.class);
            return (String) method.invoke(api, message);
        } catch (Exception e) {
            return org.bukkit.ChatColor.translateAlternateColorCodes('&', message);
        }
    }

    private void startUpdateTask() {
        // Runs every 1200 ticks, which is 60 seconds at the normal 20 ticks a second, and first
        // fires after one minute. Each run counts one minute for each online player, as AFK time
        // or as played time, never both.
        this.updateTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // An AFK player gets the minute added to totalAfkTime, and admins get a notice
                    // on every run while that player stays AFK, so one notice per minute.
                    if (isAfk(player.getUniqueId())) {
                        PlayerData data = playerDataManager.getPlayerData(player);
                        data.setTotalAfkTime(data.getTotalAfkTime() + 1);
                        playerDataManager.savePlayerData(player, data);
                        sendAfkNotification(player);
                    } else {
                        PlayerData data = playerDataManager.getPlayerData(player);
                        data.setTimePlayed(data.getTimePlayed() + 1);
                        playerDataManager.savePlayerData(player, data);
                    }
                }
            }
        }.runTaskTimer(api.getPlugin(), 1200L, 1200L); // Run every 60 seconds on the main thread
    }

    /**
     * Sends to each name in PrivacyManager's admin list. CONSOLE, matched case-insensitively, goes
     * to the server console; any other name reaches that player only if they are online and is
     * skipped otherwise. The minutes in the message are the configured AFK timer, not the time
     * spent AFK so far.
     */
    private void sendAfkNotification(Player afkPlayer) {
        List<String> recipients = privacyManager.getAdminRecipients();
        String message = colorizeCompat("&e[AFK] &f" + afkPlayer.getName() + " has been AFK for " + privacyManager.getAfkTimer() + " minutes.");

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
     * Aliases collapse to one canonical stat, so 'hp' and 'health' both give 'health', and 'stats'
     * and 'all' both give 'all'. The canonical names also serve as privacy feature names in
     * handleStatsCommand.
     */
    private void initializeStatKeywords() {
        statKeywords.put("health", "health");
        statKeywords.put("hp", "health");
        statKeywords.put("hunger", "hunger");
        statKeywords.put("location", "location");
        statKeywords.put("loc", "location");
        statKeywords.put("playtime", "playtime");
        statKeywords.put("deaths", "deaths");
        statKeywords.put("kills", "kills");
        statKeywords.put("kd", "kd");
        statKeywords.put("kdr", "kd");
        statKeywords.put("blocks_mined", "blocks_mined");
        statKeywords.put("blocks_placed", "blocks_placed");
        statKeywords.put("distance_traveled", "distance_traveled");
        statKeywords.put("streak", "streak");
        statKeywords.put("afk", "afk");
        statKeywords.put("afktime", "afktime");
        statKeywords.put("all", "all");
        statKeywords.put("stats", "all");
    }

    @Override
    public String onCommand(Player player, String[] args) {
        String command = String.join(" ", args).toLowerCase();
// 'help stats' returns the help text; 'help' followed by anything else falls through to the checks
// below.
if (args.length > 0 && args[0].equalsIgnoreCase("help")) {
    if (args.length > 1 && args[1].equalsIgnoreCase("stats")) {
        return getStatsHelp();
    }
}

        // Any 'privacy' request with at least one more word goes to the privacy handler before
        // stat parsing.
        if (args.length > 1 && args[0].equalsIgnoreCase("privacy")) {
            return handlePrivacyCommand(player, args);
        }

        // Holds the same words as the keys of statKeywords. Matching is exact and case-sensitive,
        // so 'HP' is not seen as a request.
        List<String> statRequestKeywords = Arrays.asList("stats", "all", "health", "hp", "hunger", "location", "loc", "playtime", "deaths", "kills", "kd", "kdr", "blocks_mined", "blocks_placed", "distance_traveled", "streak", "afk", "afktime");
        boolean containsStatRequest = false;
        for(String arg : args) {
            if (statRequestKeywords.contains(arg)) {
                containsStatRequest = true;
                break;
            }
        }

        // Input with no stat word gets no reply from this addon: the method returns null.
        if (!containsStatRequest) {
            return null;
        }

        String requestedStat = null;
        String playerName = null;
        // Each word is either a stat alias or taken as the player name, and later words overwrite
        // earlier ones. In 'kdr Steve' the stat is kd and the name is Steve, while in 'Steve kdr
        // hello' the name becomes hello.
        for (String arg : args) {
            if (statKeywords.containsKey(arg)) {
                requestedStat = statKeywords.get(arg);
            } else {
                // Assume the remaining argument is the player's name.
                playerName = arg;
            }
        }

        // A stat word with no name, for example a lone 'stats', also ends in a null return.
        if(playerName != null ) {
            // StringUtil picks the closest known player to the typed name; a null result gives the
            // not-found reply.
            OfflinePlayer targetPlayer = StringUtil.findBestPlayerMatch(playerName, 2);
            if(targetPlayer != null) {
                 if(requestedStat != null) {
                    return handleStatsCommand(player, targetPlayer, requestedStat);
                } else {
                    return getAllStats(targetPlayer);
                }
            } else {
                return colorizeCompat("&cPlayer not found: " + playerName);
            }
        }
        return null;
    }


    /**
     * Built from separately colourized lines joined with newlines.
     */
    private String getStatsHelp() {
        StringBuilder help = new StringBuilder();
        help.append(colorizeCompat("&a&l--- Player Stats Commands ---")).append("\n");
        help.append(colorizeCompat("&b/ai stats <player> &7- Shows all stats for a player.")).append("\n");
        help.append(colorizeCompat("&b/ai <stat> <player> &7- Shows a specific stat for a player.")).append("\n");
        help.append(colorizeCompat("&b/ai privacy <player> <feature> [on|off] &7- Toggles a privacy setting for a player.")).append("\n");
        help.append(colorizeCompat("&a&l--- Available Stats ---")).append("\n");
        help.append(colorizeCompat("&b- health, hunger, playtime, deaths, kills, kd, blocks_mined, blocks_placed, distance_traveled, streak, afk, afktime, location"));
        return help.toString();
    }

    /**
     * Works out the target player, the feature and an optional state from the words, then stores
     * the new setting. Holders of nsr-ai.admin.privacy may name another player: if args[1] matches
     * a player and a feature word follows, that player is the target. Otherwise args[1] is read as
     * a feature of the requester's own settings. Example: 'privacy Steve kills off' sets Steve's
     * kills feature to off.
     */
    private String handlePrivacyCommand(Player player, String[] args) {
        String featureInput;
        String state = null;
        OfflinePlayer targetPlayer;
        boolean isAdmin = player.hasPermission("nsr-ai.admin.privacy");

        if (isAdmin) {
            if (args.length < 2) {
                return colorizeCompat("&cUsage: /ai privacy <feature> [on|off] (for self) or /ai privacy <player> <feature> [on|off] (for others)");
            }
            OfflinePlayer potentialTarget = StringUtil.findBestPlayerMatch(args[1], 2);
            if (potentialTarget != null && args.length >= 3) {
                targetPlayer = potentialTarget;
                featureInput = args[2];
                if (args.length > 3) {
                    state = args[3];
                }
            } else {
                targetPlayer = player;
                featureInput = args[1];
                if (args.length > 2) {
                    state = args[2];
                }
            }
        } else {
            targetPlayer = player;
            if (args.length < 2) {
                return colorizeCompat("&cUsage: /ai privacy <feature> [on|off]");
            }
            featureInput = args[1];
            if (args.length > 2) {
                state = args[2];
            }
        }

        // The typed feature is fuzzy-matched against PrivacyManager's feature list; no match gives
        // the unknown-feature reply.
        String feature = StringUtil.findBestMatch(featureInput, privacyManager.getAllFeatures());
        if (feature == null) {
            return colorizeCompat("&cUnknown privacy feature: " + featureInput);
        }

        boolean enable;
        // A given state enables the feature only when it is 'on', in any case; any other word,
        // such as 'yes', turns it off. With no state the current setting is flipped.
        if (state != null) {
            enable = state.equalsIgnoreCase("on");
        } else {
            enable = !privacyManager.isFeatureEnabled(targetPlayer, feature);
        }

        privacyManager.setFeatureEnabled(targetPlayer, feature, enable);
        return colorizeCompat("&aPrivacy setting for '" + feature + "' for " + targetPlayer.getName() + " has been set to " + (enable ? "ON" : "OFF") + ".");
    }

    /**
     * A single stat is shown when the target's privacy feature of the same name is enabled or the
     * requester holds nsr-ai.admin.privacy.bypass. 'all' goes to getAllStats, which marks private
     * entries without looking at the requester's permissions.
     */
    private String handleStatsCommand(Player requester, OfflinePlayer targetPlayer, String stat) {
        if ("all".equals(stat)) {
            return getAllStats(targetPlayer);
        }

        if (!privacyManager.isFeatureEnabled(targetPlayer, stat) && !requester.hasPermission("nsr-ai.admin.privacy.bypass")) {
            return colorizeCompat("&c" + targetPlayer.getName() + "'s " + stat + " data is private.");
        }

        PlayerData data = playerDataManager.getPlayerData(targetPlayer);
        String response = "&b" + stat + ": &f" + getSingleStat(data, targetPlayer, stat);
        return colorizeCompat("&a&l--- Player Stats for " + targetPlayer.getName() + " ---") + "\n" + colorizeCompat(response);
    }


    /**
     * Writes one line for each privacy feature except the 'stats' alias, in the order
     * PrivacyManager returns them. Each line holds the value, or 'Private', followed by the
     * feature's status text. A feature without a case in getSingleStat shows N/A. The player's
     * record is loaded once and shared by all lines.
     */
    private String getAllStats(OfflinePlayer targetPlayer) {
        StringBuilder response = new StringBuilder();
        response.append(colorizeCompat("&a&l--- Player Stats for ")).append(targetPlayer.getName()).append(colorizeCompat(" ---")).append("\n");
        PlayerData data = playerDataManager.getPlayerData(targetPlayer);

        for (String feature : privacyManager.getAllFeatures()) {
            if ("stats".equals(feature)) continue; // Skip the alias

            boolean isPrivate = !privacyManager.isFeatureEnabled(targetPlayer, feature);
            response.append(colorizeCompat("&b" + feature + ": "));
            if (isPrivate) {
                response.append(colorizeCompat("&cPrivate"));
            } else {
                response.append(colorizeCompat("&f" + getSingleStat(data, targetPlayer, feature)));
            }
            response.append(colorizeCompat(" (&e" + privacyManager.getPrivacyStatus(targetPlayer, feature) + "&e)"));
            response.append("\n");
        }

        return response.toString();
    }


    /**
     * Returns the value with '&' colour codes still in place; the caller colourizes it. Health
     * and hunger need the player online; for an offline player location gives the time since the
     * player was last seen.
     */
    private String getSingleStat(PlayerData data, OfflinePlayer targetPlayer, String stat) {
        switch (stat) {
            case "health":
                // Health, hunger and location need a live Player object, so each of them checks
                // both isOnline and getPlayer.
                if (targetPlayer.isOnline() && targetPlayer.getPlayer() != null) {
                    return String.format("&a%.2f / %.2f", targetPlayer.getPlayer().getHealth(), targetPlayer.getPlayer().getMaxHealth());
                } else {
                    return "&cPlayer is offline.";
                }
            case "hunger":
                if (targetPlayer.isOnline() && targetPlayer.getPlayer() != null) {
                    return "&e" + targetPlayer.getPlayer().getFoodLevel();
                } else {
                    return "&cPlayer is offline.";
                }
            case "playtime":
                // timePlayed and totalAfkTime count minutes, one added on each run of the update
                // task.
                return "&e" + StringUtil.formatDuration(data.getTimePlayed());
            case "afktime":
                // A zero total gets fixed text instead of a formatted duration.
                if (data.getTotalAfkTime() == 0) {
                    return "&e0 afk record";
                } else {
                    return "&e" + StringUtil.formatDuration(data.getTotalAfkTime());
                }
            case "deaths":
                return "&c" + data.getTimesKilled();
            case "kills":
                return "&a" + data.getPlayersKilled();
            case "kd":
                // With no deaths the ratio is just the kill count: 3 kills and 0 deaths gives
                // 3.00, while 5 kills and 2 deaths gives 2.50.
                return "&e" + String.format("%.2f", data.getTimesKilled() == 0 ? data.getPlayersKilled() : (double) data.getPlayersKilled() / data.getTimesKilled());
            case "blocks_mined":
                return "&e" + data.getBlocksBroken();
            case "blocks_placed":
                return "&e" + data.getBlocksPlaced();
            case "distance_traveled":
                return "&e" + data.getDistanceTraveled() + " blocks";
            case "streak":
                return "&e" + data.getPvpStreak();
            case "afk":
                // The bracket shows the stored AFK total over all sessions, not the length of the
                // current idle spell.
                if (isAfk(targetPlayer.getUniqueId())) {
                    return "&cYes (" + StringUtil.formatDuration(data.getTotalAfkTime()) + ")";
                } else {
                    return "&aNo";
                }
            case "location":
                if (targetPlayer.isOnline() && targetPlayer.getPlayer() != null) {
                    Location loc = targetPlayer.getPlayer().getLocation();
                    String worldName = loc.getWorld().getName();
                    String dimension = "";
                    // Any environment other than these three leaves the bracket empty.
                    switch (loc.getWorld().getEnvironment()) {
                        case NORMAL:
                            dimension = "Overworld";
                            break;
                        case NETHER:
                            dimension = "Nether";
                            break;
                        case THE_END:
                            dimension = "The End";
                            break;
                        default:
                            break;
                    }
                    return String.format("&eWorld: %s (%s)", worldName, dimension);
                } else {
                    // getLastPlayed is in epoch milliseconds, so diff is the number of
                    // milliseconds since the player was last online.
                    long lastPlayed = targetPlayer.getLastPlayed();
                    long now = System.currentTimeMillis();
                    long diff = now - lastPlayed;
                    String lastSeen = StringUtil.formatTime(diff);
                    return String.format("&eLast seen: %s ago", lastSeen);
                }
            default:
                return "&cN/A";
        }
    }

    /**
     * The timer from PrivacyManager is treated as minutes: 5 gives 300000 ms. A player with no
     * lastActivity entry defaults to now, which gives an idle time of about zero, so a player who
     * was never stamped or has quit is not AFK. Only an idle time strictly longer than the timer
     * counts.
     */
    public boolean isAfk(UUID uuid) {
        long afkTimeMillis = privacyManager.getAfkTimer() * 60 * 1000;
        return System.currentTimeMillis() - lastActivity.getOrDefault(uuid, System.currentTimeMillis()) > afkTimeMillis;
    }

    @Override
    public void onDisable() {
        // onEnable registers the listeners and starts the timer again.
        if (updateTask != null) updateTask.cancel();
        HandlerList.unregisterAll(this);
        if (api != null) {
            api.getLogger().info(getName() + " has been disabled.");
        }
    }

    /**
     * Null until onEnable sets addonName.
     */
    @Override
    public String getName() {
        return addonName;
    }

    @Override
    public String getVersion() {
        return addonVersion;
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Every move event counts as activity, including turning the head without changing
        // position.
        lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        // The record is read from the file on every move event, even when nothing is saved.
        PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
        // Horizontal distance only, since Y is zeroed; the part of a block not yet added waits in
        // distanceBuffer, so many small steps under 1 block still add up.
        UUID uuid = event.getPlayer().getUniqueId();
        double distance = distanceBuffer.getOrDefault(uuid, 0.0) + event.getFrom().toVector().setY(0).distance(event.getTo().toVector().setY(0));
        if (distance >= 1) {
            data.setDistanceTraveled(data.getDistanceTraveled() + (long) distance);
            // Saved only once a whole block is reached, which avoids a file write for pure head
            // turns and small steps.
            playerDataManager.savePlayerData(event.getPlayer(), data);
        }
        // Keeps only the fraction: 0.7 buffered plus a 0.5 step gives 1.2, so one block is stored
        // and 0.2 carries over.
        distanceBuffer.put(uuid, distance - (long) distance);
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Only marks activity; chat changes no stat.
        lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        // Each broken block costs one read-modify-write of the player's file.
        PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
        data.setBlocksBroken(data.getBlocksBroken() + 1);
        playerDataManager.savePlayerData(event.getPlayer(), data);
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        // Same pattern as onBlockBreak, applied to placed blocks.
        PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
        data.setBlocksPlaced(data.getBlocksPlaced() + 1);
        playerDataManager.savePlayerData(event.getPlayer(), data);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Counts the join and starts the activity clock, so a newly joined player is not AFK until
        // the timer passes.
        lastActivity.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
        PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
        data.setTimesJoined(data.getTimesJoined() + 1);
        playerDataManager.savePlayerData(event.getPlayer(), data);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // On any death the victim's death count rises and their streak resets to 0; only when
        // Bukkit reports a killing player does that player gain a kill and a streak point.
        lastActivity.put(event.getEntity().getUniqueId(), System.currentTimeMillis());
        PlayerData killedData = playerDataManager.getPlayerData(event.getEntity());
        killedData.setTimesKilled(killedData.getTimesKilled() + 1);
        killedData.setPvpStreak(0);
        // The victim is saved before the killer is loaded; each record gets its own file write.
        playerDataManager.savePlayerData(event.getEntity(), killedData);

        if (event.getEntity().getKiller() != null) {
            Player killer = event.getEntity().getKiller();
            PlayerData killerData = playerDataManager.getPlayerData(killer);
            killerData.setPlayersKilled(killerData.getPlayersKilled() + 1);
            killerData.setPvpStreak(killerData.getPvpStreak() + 1);
            playerDataManager.savePlayerData(killer, killerData);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removing the entry makes isAfk false for this player until a new activity stamp, which
        // the join handler sets when they return.
        lastActivity.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onEntityDamage(EntityDamageEvent event) {
        // Fires before the damage is applied, so the stored health is the expected value after
        // this hit, and getFinalDamage already includes armour and other reductions. Damage to a
        // player from any cause triggers a file write.
        if (event.getEntity() instanceof Player) {
            Player player = (Player) event.getEntity();
            PlayerData data = playerDataManager.getPlayerData(player);
            data.setHealth(player.getHealth() - event.getFinalDamage());
            playerDataManager.savePlayerData(player, data);
        }
    }

    @Override
    public java.util.Map<String, String> getCommands() {
        // Returns a fresh empty map on each call, so this addon declares no commands or features
        // through these two methods.
        return new java.util.HashMap<>();
    }

    @Override
    public java.util.Map<String, String> getFeatures() {
        return new java.util.HashMap<>();
    }
}
