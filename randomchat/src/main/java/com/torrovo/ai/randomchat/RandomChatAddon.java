/*
 * Plugin entry point that loads config, creates a ChatListener, registers it for events, and
 * registers the plugin with NSRaiAPI, including a reload command. A reload can come from the API's
 * command callback or from the chatbuddy command; both go through reloadPlugin, which rereads the
 * config and restarts the listener's inactivity timer. onDisable cancels the listener's scheduled
 * tasks.
 */
package com.torrovo.ai.randomchat;

import com.torrovo.ai.api.NSRaiAPI;
import com.torrovo.ai.api.SimpleAddon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

public class RandomChatAddon extends JavaPlugin implements CommandExecutor, TabCompleter {

    /**
     * Set in onEnable; null before the plugin is enabled.
     */
    private static RandomChatAddon instance;
    private ChatListener chatListener;

    @Override
    public void onEnable() {
        instance = this;
        // Writes the bundled config.yml only if none exists, so defaults are on disk before the
        // listener reads the config.
        saveDefaultConfig();

        // Initialize ChatListener
        this.chatListener = new ChatListener(this);

        // Register Event Listeners
        getServer().getPluginManager().registerEvents(this.chatListener, this);

        // Create Addon Integration
        SimpleAddon integration = new SimpleAddon("ChatBuddy", getDescription().getVersion(), "Quillcraft", "Automatically joins chat conversations.")
                .setAlias("chatbuddy")
                .addFeature("auto-reply", "AI occasionally replies to random messages.")
                .addCommand("reload", "Reloads the plugin configuration.")
                .onCommandExecution((player, args) -> {
                    // On the API command path only "reload" as the first argument does anything;
                    // any other input returns null.
                    if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
                        reloadPlugin();
                        return ChatColor.GREEN + "ChatBuddy configuration reloaded successfully!";
                    }
                    return null;
                });

        // Register with NSR-AI API
        NSRaiAPI.registerPlugin(this, integration);

        // Register command executor and tab completer
        if (getCommand("chatbuddy") != null) {
            // getCommand is null when chatbuddy is not declared in plugin.yml, so the guard skips
            // registration instead of throwing.
            getCommand("chatbuddy").setExecutor(this);
            getCommand("chatbuddy").setTabCompleter(this);
        }

        getLogger().info("ChatBuddy Plugin enabled!");
    }

    @Override
    public void onDisable() {
        // chatListener is null if onEnable failed before creating it.
        if (chatListener != null) {
            chatListener.shutdown();
        }
        getLogger().info("ChatBuddy Plugin disabled!");
    }

    public static RandomChatAddon getInstance() {
        return instance;
    }

    public void reloadPlugin() {
        reloadConfig();
        // Restarts the inactivity timer once the new config is loaded.
        if (chatListener != null) {
            chatListener.onConfigReload();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Only the reload path needs chatbuddy.admin; the version reply below is open to any
            // sender.
            if (!sender.hasPermission("chatbuddy.admin")) {
                sender.sendMessage(ChatColor.RED + "You don't have permission.");
                return true;
            }
            reloadPlugin();
            sender.sendMessage(ChatColor.GREEN + "ChatBuddy config reloaded!");
            return true;
        }
        // No argument, or any argument other than reload, gets the version line.
        sender.sendMessage(ChatColor.AQUA + "ChatBuddy v" + getDescription().getVersion() + " running. Use /cb reload to reload config.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            // Example: typing "re" offers reload to senders with chatbuddy.admin; other senders
            // get an empty list.
            if ("reload".startsWith(args[0].toLowerCase()) && sender.hasPermission("chatbuddy.admin")) {
                completions.add("reload");
            }
        }
        return completions;
    }
}
