// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, main, version, depend/softdepend/loadbefore, commands, permissions. */
public final class PluginDescriptionFile {
    private final String name, main, version;
    private final List<String> depend, softDepend, loadBefore;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Map<?, ?> map;
        try {
            Object o = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
            if (!(o instanceof Map<?, ?> m)) throw new InvalidDescriptionException("plugin.yml is not a map");
            map = m;
        } catch (RuntimeException e) {
            throw new InvalidDescriptionException(e, "invalid plugin.yml");
        }
        name = str(map, "name").replace(' ', '_');
        main = str(map, "main");
        version = str(map, "version");
        depend = list(map, "depend");
        softDepend = list(map, "softdepend");
        loadBefore = list(map, "loadbefore");
        nested(map.get("commands"), commands);
        nested(map.get("permissions"), permissions);
    }

    private static String str(Map<?, ?> map, String key) throws InvalidDescriptionException {
        Object v = map.get(key);
        if (v == null) throw new InvalidDescriptionException(key + " is not defined");
        return String.valueOf(v);
    }

    private static List<String> list(Map<?, ?> map, String key) {
        List<String> out = new ArrayList<>();
        Object v = map.get(key);
        if (v instanceof List<?> l) for (Object o : l) out.add(String.valueOf(o));
        else if (v != null) out.add(String.valueOf(v));
        return out;
    }

    private static void nested(Object v, Map<String, Map<String, Object>> into) {
        if (!(v instanceof Map<?, ?> m)) return;
        for (Map.Entry<?, ?> e : m.entrySet()) {
            Map<String, Object> inner = new LinkedHashMap<>();
            if (e.getValue() instanceof Map<?, ?> im) for (Map.Entry<?, ?> ie : im.entrySet()) inner.put(String.valueOf(ie.getKey()), ie.getValue());
            into.put(String.valueOf(e.getKey()), inner);
        }
    }

    public String getName() { return name; }

    public String getMain() { return main; }

    public String getVersion() { return version; }

    public List<String> getDepend() { return depend; }

    public List<String> getSoftDepend() { return softDepend; }

    public List<String> getLoadBefore() { return loadBefore; }

    public Map<String, Map<String, Object>> getCommands() { return commands; }

    /** Permission name to its plugin.yml entry (default, description, children). */
    public Map<String, Map<String, Object>> getPermissions() { return permissions; }

    public String getFullName() { return name + " v" + version; }
}
