package com.torrovo.ai.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.bukkit.entity.Player;

/**
 * Ready-made AIAddon filled in with fluent setters; commands go to the handler given to
 * onCommandExecution.
 */
public class SimpleAddon implements AIAddon {
    private final String name;
    private final String version;
    private final String author;
    private final String description;
    private String alias;
    private final Map<String, String> commands = new LinkedHashMap<>();
    private final Map<String, String> features = new LinkedHashMap<>();
    private BiFunction<Player, String[], String> commandHandler;

    public SimpleAddon(String name, String version, String author, String description) {
        this.name = name;
        this.version = version;
        this.author = author;
        this.description = description;
        // Without an alias the addon answers to its name.
        this.alias = name;
    }

    public SimpleAddon setAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public SimpleAddon addCommand(String command, String description) {
        commands.put(command, description);
        return this;
    }

    public SimpleAddon addFeature(String feature, String description) {
        features.put(feature, description);
        return this;
    }

    public SimpleAddon onCommandExecution(BiFunction<Player, String[], String> handler) {
        this.commandHandler = handler;
        return this;
    }

    @Override public String getName() { return name; }
    @Override public String getVersion() { return version; }
    @Override public String getAuthor() { return author; }
    @Override public String getDescription() { return description; }
    @Override public String getAlias() { return alias; }
    @Override public Map<String, String> getCommands() { return commands; }
    @Override public Map<String, String> getFeatures() { return features; }

    /**
     * Null means not handled.
     */
    @Override
    public String onCommand(Player player, String[] args) {
        return commandHandler != null ? commandHandler.apply(player, args) : null;
    }
}
