package com.torrovo.ai.plugin.addons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

import com.torrovo.ai.api.AIAddon;
import com.torrovo.ai.plugin.ServerTestBase;

class AddonJarTest extends ServerTestBase {

    // Compiled here, so the addon classes exist only inside the jars the addon loader opens.
    private static final Map<String, String> SOURCES = Map.of(
            "Demo", """
                    package demo;
                    import java.util.Map;
                    import org.bukkit.entity.Player;
                    import org.bukkit.plugin.Plugin;
                    public class Demo implements com.torrovo.ai.api.AIAddon {
                        private Plugin core;
                        public void onEnable(Plugin plugin) { core = plugin; }
                        public void onDisable() { core.getLogger().info(getName() + " disabled"); }
                        public String getName() { return getClass().getSimpleName(); }
                        public String getVersion() { return "1.2"; }
                        public String getAuthor() { return "Ann"; }
                        public String getDescription() { return "A demo"; }
                        public String getAlias() { return getName().substring(0, 2).toLowerCase(); }
                        public String onCommand(Player p, String[] args) { return getName() + " on " + core.getName() + " got " + String.join(",", args); }
                        public Map<String, String> getCommands() { return Map.of(); }
                        public Map<String, String> getFeatures() { return Map.of(); }
                    }
                    """,
            "Plain", "package demo; public class Plain extends Demo {}",
            "NotAddon", "package demo; public class NotAddon {}");

    private Path classes;

    @Override
    protected void beforeStart() throws Exception {
        classes = Files.createTempDirectory(serverDir, "classes");
        List<String> args = new java.util.ArrayList<>(List.of("-d", classes.toString(), "-cp",
                location(AIAddon.class) + File.pathSeparator + location(Plugin.class)));
        for (Map.Entry<String, String> e : SOURCES.entrySet()) {
            Path src = classes.resolve(e.getKey() + ".java");
            Files.writeString(src, e.getValue());
            args.add(src.toString());
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));

        Path addons = dataFolder().resolve("addons");
        jar(addons.resolve("demo-1.2.jar"), "main: demo.Demo\nname: Demo\nversion: '1.2'\nauthor: Ann\n");
        jar(serverDir.resolve("plugins/plain.jar"), "main: demo.Plain\nname: Plain\n");
        jar(addons.resolve("notaddon.jar"), "main: demo.NotAddon\nname: NotOne\nversion: '0.1'\n");
        jar(addons.resolve("missing.jar"), "main: demo.Gone\nname: Missing\n");
    }

    @Test
    void addonJarsLoadListRunAndUnload() {
        String list = server.run("join Steve op") + server.run("/aia addon");
        // The jars carry the usual build-tool manifest; the listing still reads addon.yml.
        assertTrue(list.contains("- Demo v1.2 by Ann [ACTIVE]"), list);
        assertTrue(list.contains("3 Total, 1 Active, 0 Banned, 2 Error, 0 Inactive"), list);
        String details = server.run("/aia addon demo-1.2");
        assertTrue(details.contains("Status: ACTIVE"), details);

        // onEnable got the core: the replies name it.
        String reply = server.run("/aia de a b") + server.run("/aia Plain x");
        assertTrue(reply.contains("[to Steve] Demo on NSR-AI got a,b"), reply);
        assertTrue(reply.contains("[to Steve] Plain on NSR-AI got x"), reply);

        // A class that is no AIAddon, and a missing class (recorded under the file name), are listed as failed.
        String notAddon = server.run("/aia addon notaddon");
        assertTrue(notAddon.contains("Status: ERROR") && notAddon.contains("Error/Reason: Class does not implement AIAddon"), notAddon);
        String missing = server.run("/aia addon missing");
        assertTrue(missing.contains("Status: ERROR") && missing.contains("demo.Gone"), missing);

        String stop = server.run("stop");
        assertTrue(stop.contains("Demo disabled") && stop.contains("Plain disabled"), stop);
    }

    private static String location(Class<?> c) throws Exception {
        return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
    }

    private void jar(Path jar, String addonYml) throws Exception {
        Files.createDirectories(jar.getParent());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("addon.yml"));
            out.write(addonYml.getBytes());
            for (String name : SOURCES.keySet()) {
                out.putNextEntry(new JarEntry("demo/" + name + ".class"));
                out.write(Files.readAllBytes(classes.resolve("demo/" + name + ".class")));
            }
        }
    }
}
