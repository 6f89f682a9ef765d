// Stand-in launcher for the Minecraft server (Bukkit/Spigot): part of the console server that runs the plugins; not the real server.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** java -jar standin-server-launcher.jar <server-dir>: runs the plugins of <server-dir>/plugins, console lines from stdin. */
public final class Launcher {
    private Launcher() {}

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar standin-server-launcher.jar <server-dir>");
            System.exit(2);
        }
        Path dir = Path.of(args[0]);
        Files.createDirectories(dir.resolve("plugins"));
        StandInServer server = StandInServer.start(dir, null);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("> " + line.strip());
            if (line.strip().equals("stop")) break;
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
