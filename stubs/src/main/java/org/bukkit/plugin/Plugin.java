// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.command.TabCompleter;

public interface Plugin extends CommandExecutor, TabCompleter {
    PluginDescriptionFile getDescription();

    boolean isEnabled();

    Logger getLogger();

    String getName();
}
