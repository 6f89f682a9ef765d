// Stand-in launcher for the Minecraft server: hands a plugin under construction its context (see JavaPlugin()).
package standin.server;

import java.io.File;
import java.net.URL;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** What a JavaPlugin's constructor picks up while the stand-in loader constructs it on this thread. */
public record PluginContext(Server server, PluginDescriptionFile description, File dataFolder, Logger logger, URL resourceBase) {
    private static final ThreadLocal<PluginContext> CURRENT = new ThreadLocal<>();

    public static PluginContext current() { return CURRENT.get(); }

    static void set(PluginContext c) {
        if (c == null) CURRENT.remove();
        else CURRENT.set(c);
    }
}
