// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML through SnakeYAML. ItemStacks are written as maps marked with the key "==" and read back as ItemStacks. */
public class YamlConfiguration extends FileConfiguration {
    static final String TYPE_KEY = "==";

    public YamlConfiguration() {}

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(Integer.MAX_VALUE);
        LoaderOptions l = new LoaderOptions();
        l.setMaxAliasesForCollections(Integer.MAX_VALUE);
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override
    public String saveToString() {
        Map<String, Object> plain = plainMap(this);
        return plain.isEmpty() ? "" : yaml().dump(plain);
    }

    @Override
    public void loadFromString(String contents) throws InvalidConfigurationException {
        Object loaded;
        try {
            loaded = yaml().load(contents);
        } catch (RuntimeException e) {
            throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e);
        }
        map.clear();
        if (loaded == null) return;
        if (!(loaded instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a Map.", null);
        fill(this, m);
    }

    private static void fill(ConfigurationSection section, Map<?, ?> values) {
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            Object v = e.getValue();
            if (v instanceof Map<?, ?> m && !m.containsKey(TYPE_KEY)) fill(section.createSection(key), m);
            else section.set(key, fromYaml(v));
        }
    }

    private static Object fromYaml(Object v) {
        if (v instanceof Map<?, ?> m) {
            // Only maps tagged "==" with the ItemStack class name become objects in this stub;
            // other tagged maps stay plain maps, whereas Bukkit rebuilds any registered
            // ConfigurationSerializable through ConfigurationSerialization.
            if (ItemStack.class.getName().equals(m.get(TYPE_KEY))) return ItemStack.deserialize(m);
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(e.getKey(), fromYaml(e.getValue()));
            return out;
        }
        if (v instanceof List<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(fromYaml(o));
            return out;
        }
        return v;
    }

    private static Map<String, Object> plainMap(ConfigurationSection s) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : s.getValues(false).entrySet()) out.put(e.getKey(), toYaml(e.getValue()));
        return out;
    }

    private static Object toYaml(Object v) {
        if (v instanceof ConfigurationSection s) return plainMap(s);
        // Only ItemStack gets the "==" tagged form in this stub; Bukkit writes every
        // ConfigurationSerializable value this way.
        if (v instanceof ItemStack i) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(TYPE_KEY, ItemStack.class.getName());
            m.putAll(i.serialize());
            return m;
        }
        if (v instanceof Map<?, ?> m) {
            Map<Object, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(e.getKey(), toYaml(e.getValue()));
            return out;
        }
        if (v instanceof Iterable<?> l) {
            List<Object> out = new ArrayList<>();
            for (Object o : l) out.add(toYaml(o));
            return out;
        }
        if (v instanceof Object[] a) return toYaml(java.util.Arrays.asList(a));
        if (v instanceof Enum<?> en) return en.name();
        if (v instanceof java.util.UUID u) return u.toString();
        return v;
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (FileNotFoundException e) {
            // a missing file yields an empty configuration
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(reader);
        } catch (IOException | InvalidConfigurationException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return config;
    }
}
