package com.torrovo.ai.api;

import com.torrovo.ai.plugin.NSRAIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Static entry point for other plugins: registers their integration with the NSR-AI core and
 * starts AI requests.
 */
public final class NSRaiAPI {
    private static final int API_VERSION = 3;

    private NSRaiAPI() {}

    public static int getApiVersion() {
        return API_VERSION;
    }

    /**
     * Records the integration under the plugin's name (listed by /aia plugin) and adds it to the
     * addon manager, so /aia <alias> reaches it.
     */
    public static void registerPlugin(Plugin plugin, AIAddon addon) {
        NSRAIPlugin core = core();
        core.getRegisteredPluginIntegrations().put(plugin.getName(), addon);
        core.getAddonManager().addAddon(addon);
    }

    public static AskAI askAI(String prompt) {
        return new AskAI(prompt);
    }

    static NSRAIPlugin core() {
        return (NSRAIPlugin) Bukkit.getPluginManager().getPlugin("NSR-AI");
    }
}
