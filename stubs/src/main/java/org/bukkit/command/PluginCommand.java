// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin owningPlugin;
    private CommandExecutor executor;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owningPlugin = owner;
        this.executor = (CommandExecutor) owner;
    }

    public Plugin getPlugin() { return owningPlugin; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor == null ? (CommandExecutor) owningPlugin : executor; }

    /**
     * Ignores the completer, which Bukkit keeps.
     */
    public void setTabCompleter(TabCompleter completer) {}

    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // For a disabled plugin Bukkit throws CommandException; this stub sends the text to the
        // sender and returns true.
        if (!owningPlugin.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin " + owningPlugin.getName() + " - plugin is disabled.");
            return true;
        }
        if (getPermission() != null && !sender.hasPermission(getPermission())) {
            String m = getPermissionMessage();
            sender.sendMessage(m != null ? m.replace("<permission>", getPermission())
                    : "\u00A7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        boolean ok = executor.onCommand(sender, this, commandLabel, args);
        if (!ok && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", commandLabel).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }
}
