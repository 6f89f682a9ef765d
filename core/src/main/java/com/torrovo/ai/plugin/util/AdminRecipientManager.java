package com.torrovo.ai.plugin.util;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages a list of player UUIDs who should receive administrative notifications.
 * This list is persisted to admin_recipients.yml.
 */
public class AdminRecipientManager {
    private final NSRAIPlugin plugin;
    private final File adminRecipientsFile;
    private final FileConfiguration adminRecipientsConfig;
    private final List<UUID> adminRecipients;

    public AdminRecipientManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.adminRecipientsFile = new File(plugin.getDataFolder(), "admin_recipients.yml");
        if (!adminRecipientsFile.exists()) {
            try {
                // If creation fails the manager still starts with an empty list; only a log line
                // records it.
                adminRecipientsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create admin_recipients.yml file!");
            }
        }
        this.adminRecipientsConfig = YamlConfiguration.loadConfiguration(adminRecipientsFile);
        this.adminRecipients = loadRecipients();
    }

    /**
     * Loads the list of admin recipients from the config file.
     * @return A thread-safe list of UUIDs.
     */
    private List<UUID> loadRecipients() {
        List<String> uuidStrings = adminRecipientsConfig.getStringList("recipients");
        List<UUID> uuids = new ArrayList<>();
        for (String uuidString : uuidStrings) {
            try {
                // Entries that are not valid UUIDs are skipped and will be dropped from the file
                // on the next save.
                uuids.add(UUID.fromString(uuidString));
            } catch (IllegalArgumentException e) {
                // Ignore invalid UUIDs
            }
        }
        // Copy-on-write lets notifyAdmins iterate while add or remove runs on another thread
        // without a concurrent modification error.
        return new CopyOnWriteArrayList<>(uuids);
    }

    /**
     * Saves the current list of admin recipients back to the config file.
     */
    private void saveRecipients() {
        List<String> uuidStrings = adminRecipients.stream()
                .map(UUID::toString)
                .collect(Collectors.toList());
        // Replaces the whole recipients list in the file with the in-memory list on every save.
        adminRecipientsConfig.set("recipients", uuidStrings);
        try {
            adminRecipientsConfig.save(adminRecipientsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save admin_recipients.yml file!");
        }
    }

    /**
     * Adds a player's UUID to the list of recipients and saves to config.
     * @param uuid The UUID of the player to add.
     */
    public void addRecipient(UUID uuid) {
        // Keeps the list free of duplicates and skips the disk write when nothing changes.
        if (!adminRecipients.contains(uuid)) {
            adminRecipients.add(uuid);
            saveRecipients();
        }
    }

    /**
     * Removes a player's UUID from the list of recipients and saves to config.
     * @param uuid The UUID of the player to remove.
     */
    public void removeRecipient(UUID uuid) {
        // Saves even when the UUID was not present, rewriting the file unchanged.
        adminRecipients.remove(uuid);
        saveRecipients();
    }

    /**
     * Sends a message to all currently online players who are in the admin recipients list.
     * @param message The message to send.
     */
    public void notifyAdmins(String message) {
        for (UUID uuid : adminRecipients) {
            // Offline recipients stay in the list and simply receive nothing.
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                player.sendMessage(message);
            }
        }
    }
}
