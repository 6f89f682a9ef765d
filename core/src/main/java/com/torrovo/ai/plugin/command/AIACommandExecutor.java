/*
 * Bukkit executor and tab completer for /aia. Senders that are not players are refused. A first
 * argument of "addon" or "plugin" goes to AIACommand behind the nsrai.admin permission. Any other
 * first argument is matched against loaded addons by alias or name, then against every addon's
 * declared subcommands, and the call is forwarded to that addon. Tab completion follows the same
 * routing and draws addon jar names from a short-lived cached folder scan.
 */
package com.torrovo.ai.plugin.command;

import com.torrovo.ai.api.AIAddon;
import com.torrovo.ai.plugin.NSRAIPlugin;
import com.torrovo.ai.plugin.addons.AddonManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;

public class AIACommandExecutor implements CommandExecutor, TabCompleter {

    private final NSRAIPlugin plugin;
    private final AddonManager addonManager;
    private final AIACommand aiaCommandHelper;

    // Tab Completion Cache
    private volatile List<String> cachedAddonFileNames = null;
    private volatile long lastAddonFileScanTime = 0;

    public AIACommandExecutor(NSRAIPlugin plugin, AddonManager addonManager) {
        this.plugin = plugin;
        this.addonManager = addonManager;
        this.aiaCommandHelper = new AIACommand(plugin, addonManager);
    }

    /**
     * Rescans when nothing is cached or the last scan is more than 2000 ms old. For example, a
     * scan at t=10000 serves calls up to t=12000, and a call at t=12001 rescans. Callers get the
     * shared list itself.
     */
    private synchronized List<String> getAddonFileNamesCached() {
        long now = System.currentTimeMillis();
        if (cachedAddonFileNames == null || (now - lastAddonFileScanTime) > 2000) {
            List<String> names = new ArrayList<>();
            File addonsFolder = new File(plugin.getDataFolder(), "addons");
            if (addonsFolder.exists() && addonsFolder.isDirectory()) {
                File[] addonFiles = addonsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
                if (addonFiles != null) {
                    for (File file : addonFiles) {
                        String name = file.getName();
                        // Strips the 4-character ".jar" suffix, so "Foo.jar" gives "Foo"; the
                        // length check skips a file named just ".jar".
                        if (name.length() > 4) {
                            names.add(name.substring(0, name.length() - 4));
                        }
                    }
                }
            }
            cachedAddonFileNames = names;
            lastAddonFileScanTime = now;
        }
        return cachedAddonFileNames;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Addons receive a Player in onCommand and onTabComplete, so console use is stopped here.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "Only players can use this command.");
            return true;
        }

        Player player = (Player) sender;

        if (args.length > 0) {
            // Lowercased because containsKey below is case-sensitive; only subcommand keys stored
            // in lowercase can match.
            String target = args[0].toLowerCase();

            if (target.equalsIgnoreCase("addon")) {
                if (!sender.hasPermission("nsrai.admin")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission to manage addons.");
                    return true;
                }
                // The full args array is passed, so AIACommand sees "addon" at index 0.
                aiaCommandHelper.handleAiaCommand(sender, args);
                return true;
            }

            // --- PLUGIN COMMANDS ROUTING ---
            if (target.equalsIgnoreCase("plugin")) {
                if (!sender.hasPermission("nsrai.admin")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission to view registered plugins.");
                    return true;
                }
                aiaCommandHelper.handlePluginCommand(sender, args);
                return true;
            }
            // --- END PLUGIN COMMANDS SECTION ---

            // Find the first addon whose alias or name matches
            AIAddon addon = addonManager.getAddons().stream()
                    .filter(a -> a.getAlias().equalsIgnoreCase(target) || a.getName().equalsIgnoreCase(target))
                    .findFirst()
                    .orElse(null);

            // If the main command isn't an addon, check if ANY addon uses this subcommand
            if (addon == null) {
                // Runs only when no addon matches by alias or name, so a direct match takes
                // precedence over another addon's subcommand.
                for (AIAddon anyAddon : addonManager.getAddons()) {
                    if (anyAddon.getCommands().containsKey(target)) {
                        // The subcommand is the addon's first argument, so it can tell which one was run.
                        String addonResponse = anyAddon.onCommand(player, args);
                        // A null or blank response sends nothing; the command still counts as
                        // handled.
                        if (addonResponse != null && !addonResponse.isBlank()) {
                            player.sendMessage(plugin.colorize(addonResponse));
                        }
                        return true;
                    }
                }
            }

            if (addon != null) {
                // Drops the routing word, so "/aia chat hello" gives addonArgs {"hello"}.
                String[] addonArgs = Arrays.copyOfRange(args, 1, args.length);
                String addonResponse = addon.onCommand(player, addonArgs);
                if (addonResponse != null && !addonResponse.isBlank()) {
                    player.sendMessage(plugin.colorize(addonResponse));
                }
                return true;
            }
        }

        // Reached when args is empty or no route matched; returning true keeps Bukkit from also
        // printing its own usage line.
        sender.sendMessage(ChatColor.RED + "Unknown addon or subcommand.");
        sender.sendMessage(ChatColor.RED + "Usage: /aia <AddonName> [args...]");
        sender.sendMessage(ChatColor.RED + "       /aia addon [addon_name]");
        sender.sendMessage(ChatColor.RED + "       /aia plugin");
        return true;
    }

    @Override
    public @NotNull List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (!(sender instanceof Player player)) {
            return new ArrayList<>();
        }

        boolean hasAdminPermission = player.hasPermission("nsrai.admin");

        // The filter compares prefixes ignoring case, and distinct removes repeats such as two
        // addons with the same alias.
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            if (hasAdminPermission) {
                suggestions.add("addon");
                suggestions.add("plugin");
            }
            for (AIAddon addon : addonManager.getAddons()) {
                suggestions.add(addon.getAlias());
            }

            return suggestions.stream()
                    .distinct()
                    .filter(s -> s.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        }

        if (args.length >= 2) {
            String target = args[0].toLowerCase();

            if (target.equalsIgnoreCase("addon")) {
                if (!hasAdminPermission) {
                    return new ArrayList<>();
                }

                if (args.length == 2) {
                    List<String> suggestions = new ArrayList<>();
                    // Loaded addon names are merged with jar file stems, and distinct drops a stem
                    // equal to a loaded name.
                    suggestions.addAll(addonManager.getAddons().stream().map(AIAddon::getName).collect(Collectors.toList()));
                    suggestions.addAll(getAddonFileNamesCached());
                    return suggestions.stream()
                            .distinct()
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                }
                return new ArrayList<>();
            }

            // --- PLUGIN COMMANDS TAB COMPLETION ROUTING ---
            if (target.equalsIgnoreCase("plugin")) {
                if (!hasAdminPermission) {
                    return new ArrayList<>();
                }
                if (args.length == 2) {
                    // Filtered by case-insensitive prefix of the second word.
                    return plugin.getRegisteredPlugins().stream()
                            .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                            .collect(Collectors.toList());
                }
                return new ArrayList<>();
            }
            // --- END PLUGIN COMMANDS SECTION ---

            AIAddon addon = addonManager.getAddons().stream()
                    .filter(a -> a.getAlias().equalsIgnoreCase(target) || a.getName().equalsIgnoreCase(target))
                    .findFirst()
                    .orElse(null);

            // If the main command isn't an addon, check if ANY addon uses this subcommand
            if (addon == null) {
                for (AIAddon anyAddon : addonManager.getAddons()) {
                    if (anyAddon.getCommands().containsKey(target)) {
                        // Full args are passed here, matching how onCommand forwards subcommands.
                        List<String> results = anyAddon.onTabComplete(player, args);
                        return results != null ? results : new ArrayList<>();
                    }
                }
            }

            if (addon != null) {
                String[] addonArgs = Arrays.copyOfRange(args, 1, args.length);
                List<String> results = addon.onTabComplete(player, addonArgs);

                // Because && binds tighter than ||, the addon's own results are used when they are
                // non-empty or when past the second word. For example, args {"foo",""} with empty
                // results falls through and suggests all of the addon's command keys, since an
                // empty prefix matches every key.
                if (results != null && !results.isEmpty() || args.length != 2) {
                    return results != null ? results : new ArrayList<>();
                }

                return addon.getCommands().keySet().stream()
                        .filter(s -> s.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
            }
        }

        // Reached for an empty args array or an unmatched first word.
        return new ArrayList<>();
    }
}
