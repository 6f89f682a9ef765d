/*
 * Keeps each player's saved conversations as numbered checkpoints, both in memory and as
 * gzip-compressed Java-serialized files under the plugin's data folder. In memory, the outer map
 * is keyed by player UUID and the inner map by the lower-cased chat name. Each list slot i holds
 * checkpoint i+1 as one of three things: a loaded entry, null for a file not yet read, or the
 * shared tombstone for a deleted checkpoint. loadAllSavedChats fills the null placeholders from
 * the folder layout at startup, and getChatEntry reads each file the first time it is asked for.
 * Saving, loading and deleting files all run under one lock and use the same per-player folder
 * from playerChatLogDir.
 */
package com.torrovo.ai.plugin.managers;

import com.torrovo.ai.plugin.ConversationManager;
import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class SaveChatManager {
    private final NSRAIPlugin plugin;
    /**
     * Player UUID to lower-cased chat name to checkpoint slots; a slot's index plus one is its
     * checkpoint number, so slots are never removed, only replaced by the tombstone.
     */
    private final Map<UUID, Map<String, List<SavedChatEntry>>> playerSavedChats;
    /**
     * Shared by every disk read, write and delete so two of them never work on the same folders at
     * once.
     */
    private final Object fileLock = new Object();
    /** The name part of each player's chat folder, so a name change doesn't lose the chats saved before it. */
    private final Map<UUID, String> folderNames = new ConcurrentHashMap<>();

    /**
     * Checked by reference (==) everywhere, so only this exact instance marks a deleted
     * checkpoint. A separately built empty entry would count as live.
     */
    public static final SavedChatEntry DELETED_TOMBSTONE = new SavedChatEntry(List.of());

    public SaveChatManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        this.playerSavedChats = new ConcurrentHashMap<>();
    }

    /**
     * Copies the player's current history into a new checkpoint and writes it to disk at once. The
     * checkpoint number is the list size after appending, so deleted slots still use up numbers:
     * with three slots, the next save is #4.
     */
    public void saveCurrentChat(Player player, String chatName) {
        UUID playerUUID = player.getUniqueId();
        List<ConversationManager.Message> currentHistory = plugin.getConversationManager().getHistory(playerUUID);

        // A null or empty history saves nothing and creates no map entries.
        if (currentHistory == null || currentHistory.isEmpty()) {
            player.sendMessage(ChatColor.RED + "There is no active conversation to save.");
            return;
        }

        // Chat names are matched without case, so "Work" and "work" add checkpoints to the same
        // chat.
        Map<String, List<SavedChatEntry>> chatsForPlayer = playerSavedChats.computeIfAbsent(playerUUID, k -> new ConcurrentHashMap<>());
        String lowerCaseChatName = chatName.toLowerCase();
        List<SavedChatEntry> chatVersions = chatsForPlayer.get(lowerCaseChatName);
        
        // Create a new entry that will be eagerly saved.
        SavedChatEntry newEntry = new SavedChatEntry(new ArrayList<>(currentHistory));

        // A first save of a name creates the list and is reported as a plain save. A later save is
        // reported as a checkpoint number.
        if (chatVersions == null) {
            chatVersions = new ArrayList<>();
            chatVersions.add(newEntry);
            chatsForPlayer.put(lowerCaseChatName, chatVersions);
            player.sendMessage(ChatColor.GREEN + "Current conversation saved as '" + ChatColor.YELLOW + chatName + ChatColor.GREEN + "'.");
            plugin.getChatLogger().logChatEvent(player, "SAVED", chatName, 1);
            // Eagerly save the first version to disk
            saveChatEntryToFile(player, chatName, 1, newEntry);
        } else {
            chatVersions.add(newEntry);
            int checkpointNumber = chatVersions.size();
            player.sendMessage(ChatColor.GREEN + "Current conversation saved as checkpoint #" + ChatColor.YELLOW + checkpointNumber + ChatColor.GREEN + " for chat '" + ChatColor.YELLOW + chatName + ChatColor.GREEN + "'.");
            plugin.getChatLogger().logChatEvent(player, "SAVED", chatName, checkpointNumber);
            // Eagerly save the new version to disk
            saveChatEntryToFile(player, chatName, checkpointNumber, newEntry);
        }
    }

    /**
     * Restores a checkpoint into the player's live conversation and replays its messages in chat.
     * A null or out-of-range checkpoint number, such as 0 or one past the end, falls back to the
     * newest slot that is not a tombstone.
     */
    public void loadChat(Player player, String chatName, @Nullable Integer checkpointNumber) {
        UUID playerUUID = player.getUniqueId();
        Map<String, List<SavedChatEntry>> chatsForPlayer = playerSavedChats.get(playerUUID);
        String lowerCaseChatName = chatName.toLowerCase();

        if (chatsForPlayer == null || !chatsForPlayer.containsKey(lowerCaseChatName)) {
            player.sendMessage(ChatColor.RED + "No saved chat found with the name '" + ChatColor.YELLOW + chatName + ChatColor.RED + "'.");
            return;
        }

        List<SavedChatEntry> chatVersions = chatsForPlayer.get(lowerCaseChatName);
        if (chatVersions.isEmpty()) {
            player.sendMessage(ChatColor.RED + "Chat '" + ChatColor.YELLOW + chatName + ChatColor.RED + "' has no saved versions.");
            return;
        }

        int actualCheckpointNumber;
        // An explicit number in range is used as given. If it points at a tombstone, the player
        // gets an error rather than a fallback to another checkpoint.
        if (checkpointNumber != null && checkpointNumber > 0 && checkpointNumber <= chatVersions.size()) {
            actualCheckpointNumber = checkpointNumber;
            if (chatVersions.get(actualCheckpointNumber - 1) == DELETED_TOMBSTONE) {
                player.sendMessage(ChatColor.RED + "Checkpoint #" + actualCheckpointNumber + " has been deleted.");
                return;
            }
        } else {
            // For slots [entry, tombstone, null], this picks 3. A null slot counts as live here,
            // even though its file may turn out to be missing.
            actualCheckpointNumber = getLatestNonDeletedCheckpoint(chatVersions);
            if (actualCheckpointNumber == -1) {
                player.sendMessage(ChatColor.RED + "Chat '" + ChatColor.YELLOW + chatName + ChatColor.RED + "' has no active versions.");
                return;
            }
        }
        
        try {
            // Either gets the cached object from memory or lazy-loads it from disk.
            SavedChatEntry loadedEntry = getChatEntry(playerUUID, player.getName(), chatName, actualCheckpointNumber - 1);

            // A null here covers a missing file, a tombstone cached by a lazy load, and a lazy
            // load that threw.
            if (loadedEntry == null) {
                player.sendMessage(ChatColor.RED + "Failed to load chat '" + ChatColor.YELLOW + chatName + ChatColor.RED + "' (checkpoint #" + actualCheckpointNumber + "). File not found or corrupted.");
                return;
            }

            // The history is handed over as a fresh list, so edits to the live conversation don't
            // change the cached checkpoint.
            plugin.getConversationManager().setHistory(playerUUID, new ArrayList<>(loadedEntry.getConversation()));

            player.sendMessage(ChatColor.GREEN + "Conversation '" + ChatColor.YELLOW + chatName + ChatColor.GREEN + "' (checkpoint #" + actualCheckpointNumber + ") loaded successfully. Saved on: " + ChatColor.YELLOW + loadedEntry.getFormattedTimestamp());
            plugin.getChatLogger().logChatEvent(player, "LOADED", chatName, actualCheckpointNumber);
            
            player.sendMessage(ChatColor.AQUA + "--- Loaded Chat: " + chatName + " (Checkpoint #" + actualCheckpointNumber + ") ---");
            for (ConversationManager.Message msg : loadedEntry.getConversation()) {
                // Any role other than "user" is shown with the AI prefix and color. %player_name%
                // in the user prefix is replaced with the yellow player name.
                String prefix = msg.getRole().equalsIgnoreCase("user") ? plugin.getUserPrefix().replace("%player_name%", ChatColor.YELLOW + player.getName() + ChatColor.GRAY) : plugin.getAiPrefix();
                String msgColor = msg.getRole().equalsIgnoreCase("user") ? plugin.getUserChatColor() : plugin.getAiChatColor();
                player.sendMessage(plugin.colorize(prefix + " " + msgColor + msg.getContent()));
            }
            player.sendMessage(ChatColor.AQUA + "--------------------------------------------------");

        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Error loading chat entry from cache for player " + playerUUID + ", chat '" + chatName + "', checkpoint " + actualCheckpointNumber, e);
            player.sendMessage(ChatColor.RED + "An error occurred while loading chat '" + ChatColor.YELLOW + chatName + ChatColor.RED + "' (checkpoint #" + actualCheckpointNumber + ").");
        }
    }

    /**
     * Deletes one checkpoint when the number is in 1..size, otherwise the whole chat. Any value
     * outside that range, not only null, takes the delete-all branch. A single delete leaves a
     * tombstone so later checkpoint numbers keep their positions.
     */
    public void deleteChat(Player player, String chatName, @Nullable Integer checkpointNumber) {
        UUID playerUUID = player.getUniqueId();
        Map<String, List<SavedChatEntry>> chatsForPlayer = playerSavedChats.get(playerUUID);
        String lowerCaseChatName = chatName.toLowerCase();

        if (chatsForPlayer == null || !chatsForPlayer.containsKey(lowerCaseChatName)) {
            player.sendMessage(ChatColor.RED + "No saved chat found with the name '" + ChatColor.YELLOW + chatName + ChatColor.RED + "'.");
            return;
        }

        List<SavedChatEntry> chatVersions = chatsForPlayer.get(lowerCaseChatName);
        // A chat whose slots are all tombstones is dropped from memory, and its folder is removed
        // if it is still on disk.
        if (chatVersions.isEmpty() || allVersionsDeleted(chatVersions)) {
            player.sendMessage(ChatColor.RED + "Chat '" + ChatColor.YELLOW + chatName + ChatColor.RED + "' has no saved versions.");
            chatsForPlayer.remove(lowerCaseChatName); // Clean up from memory
            deleteChatFiles(player, chatName, null); // Clean up directory if it still exists
            return;
        }

        if (checkpointNumber != null && checkpointNumber > 0 && checkpointNumber <= chatVersions.size()) {
            // The slot becomes the tombstone instead of being removed; removing it would shift
            // every later checkpoint down by one number.
            chatVersions.set(checkpointNumber - 1, DELETED_TOMBSTONE);
            deleteChatFiles(player, chatName, checkpointNumber);
            // Once the last live checkpoint is gone, the chat name and its folder are removed as
            // well.
            if (allVersionsDeleted(chatVersions)) {
                chatsForPlayer.remove(lowerCaseChatName);
                deleteChatFiles(player, chatName, null);
                player.sendMessage(ChatColor.GREEN + "Saved chat '" + ChatColor.YELLOW + chatName + ChatColor.GREEN + "' (checkpoint #" + checkpointNumber + ") deleted. No more checkpoints for this chat.");
                plugin.getChatLogger().logChatEvent(player, "DELETED", chatName, checkpointNumber);
            } else {
                player.sendMessage(ChatColor.GREEN + "Saved chat '" + ChatColor.YELLOW + chatName + ChatColor.GREEN + "' (checkpoint #" + checkpointNumber + ") deleted successfully.");
                plugin.getChatLogger().logChatEvent(player, "DELETED", chatName, checkpointNumber);
            }
        } else {
            chatsForPlayer.remove(lowerCaseChatName);
            deleteChatFiles(player, chatName, null);
            player.sendMessage(ChatColor.GREEN + "Saved chat '" + ChatColor.YELLOW + chatName + ChatColor.GREEN + "' (all checkpoints) deleted successfully.");
            plugin.getChatLogger().logChatEvent(player, "DELETED", chatName, null);
        }
    }

    /**
     * Returns the live inner map when the player has one, so changes through it reach the cache.
     * Otherwise it returns a new empty map that is not stored.
     */
    public Map<String, List<SavedChatEntry>> getSavedChats(UUID playerUUID) {
        return playerSavedChats.getOrDefault(playerUUID, new HashMap<>());
    }

    /**
     * Retrieves a specific chat entry. If the entry is not in memory (it's null),
     * this method will lazy-load it from disk, cache it, and then return it.
     */
    public SavedChatEntry getChatEntry(UUID playerUUID, String playerName, String chatName, int checkpointIndex) {
        // A checkpointIndex is zero-based: index 0 is checkpoint #1 and file
        // checkpoint1.blackforge.
        Map<String, List<SavedChatEntry>> chats = playerSavedChats.get(playerUUID);
        if (chats == null) return null;

        List<SavedChatEntry> versions = chats.get(chatName.toLowerCase());
        // An index at or past the end gives null and adds no slot.
        if (versions == null || checkpointIndex >= versions.size()) return null;

        SavedChatEntry entry = versions.get(checkpointIndex);
        
        if (entry == DELETED_TOMBSTONE) return null;

        // If entry is null, it hasn't been loaded from disk yet. Load it now (lazy loading).
        if (entry == null) {
            try {
                // Load from disk and store in cache for future access
                entry = loadChatEntryFromFile(playerUUID, playerName, chatName, checkpointIndex + 1);
                if (entry == null) {
                    entry = DELETED_TOMBSTONE; // If file not found, treat as deleted
                }
                versions.set(checkpointIndex, entry); // Cache the loaded entry
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Lazy load failed for chat: " + chatName, e);
            }
        }

        return (entry == DELETED_TOMBSTONE) ? null : entry;
    }

    /**
     * Writes one checkpoint as a gzip stream holding a single serialized object. An existing file
     * with the same number is overwritten. The in-memory entry is kept whether the write works or
     * not, which is why the player is told it lasts only until restart.
     */
    private void saveChatEntryToFile(Player player, String chatName, int checkpointNumber, SavedChatEntry entry) {
        synchronized(fileLock) {
            // The folder name keeps the player name it was first made with, so after a name change
            // all checkpoints stay in the one folder.
            File playerChatLogDir = playerChatLogDir(player.getUniqueId(), player.getName());
            File chatDir = resolveChatDir(playerChatLogDir, chatName);
            // A chat name whose folder would not sit directly inside the player's folder is not
            // written to disk at all.
            if (chatDir == null) {
                plugin.getLogger().log(Level.WARNING, "Invalid chat name for file storage for player " + player.getName() + ": '" + chatName + "'");
                player.sendMessage(ChatColor.RED + "Chat '" + chatName + "' could not be stored on disk and lasts only until the server restarts.");
                return;
            }
            if (!chatDir.exists()) chatDir.mkdirs();
            // The file name carries the one-based checkpoint number. loadAllSavedChats later reads
            // the digits from it to rebuild the slot order.
            File file = new File(chatDir, "checkpoint" + checkpointNumber + ".blackforge");

            try (ObjectOutputStream oos = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
                oos.writeObject(entry);
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save chat entry to file for player " + player.getName() + ", chat '" + chatName + "', checkpoint " + checkpointNumber, e);
                player.sendMessage(ChatColor.RED + "Chat '" + chatName + "' could not be stored on disk and lasts only until the server restarts.");
            }
        }
    }

    private SavedChatEntry loadChatEntryFromFile(Player player, String chatName, int checkpointNumber) throws IOException, ClassNotFoundException {
        return loadChatEntryFromFile(player.getUniqueId(), player.getName(), chatName, checkpointNumber);
    }

    private void deleteChatFiles(Player player, String chatName, @Nullable Integer checkpointNumber) {
        deleteChatFiles(player.getUniqueId(), player.getName(), chatName, checkpointNumber);
    }

    /**
     * Returns null for a rejected chat name or an absent file. Read and decompression errors and
     * unknown classes are thrown to the caller.
     */
    private SavedChatEntry loadChatEntryFromFile(UUID playerUUID, String playerName, String chatName, int checkpointNumber) throws IOException, ClassNotFoundException {
        synchronized(fileLock){
            File playerChatLogDir = playerChatLogDir(playerUUID, playerName);
            File chatDir = resolveChatDir(playerChatLogDir, chatName);
            if (chatDir == null) {
                return null;
            }
            File file = new File(chatDir, "checkpoint" + checkpointNumber + ".blackforge");

            if (!file.exists()) {
                return null;
            }

            try (ObjectInputStream ois = new ObjectInputStream(new GZIPInputStream(new FileInputStream(file)))) {
                return (SavedChatEntry) ois.readObject();
            }
        }
    }

    /**
     * With a null checkpoint number, removes the whole chat folder; otherwise removes one
     * checkpoint file. In both cases, folders left empty are removed.
     */
    private void deleteChatFiles(UUID playerUUID, String playerName, String chatName, @Nullable Integer checkpointNumber) {
        synchronized (fileLock) {
            File playerChatLogDir = playerChatLogDir(playerUUID, playerName);
            File chatDir = resolveChatDir(playerChatLogDir, chatName);
            if (chatDir == null || !chatDir.exists()) return;

            if (checkpointNumber == null) { // Delete all files for the chat
                try {
                    // Reverse path order puts each file before the folder that holds it, so
                    // folders are already empty when their turn comes. Files.walk throws
                    // IOException only when it opens the stream; single delete failures are
                    // ignored.
                    Files.walk(chatDir.toPath())
                            .sorted(Comparator.reverseOrder())
                            .map(Path::toFile)
                            .forEach(File::delete);
                    // The player's folder goes too once no chats are left in it. The folderNames
                    // mapping is kept, so a later save recreates the folder under the same name.
                    if (playerChatLogDir.list() != null && playerChatLogDir.list().length == 0) {
                        playerChatLogDir.delete();
                    }
                } catch (IOException e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to delete chat directory for player " + playerName + ", chat '" + chatName + "'", e);
                }
            } else { // Delete a single checkpoint file
                 File fileToDelete = new File(chatDir, "checkpoint" + checkpointNumber + ".blackforge");
                 if (fileToDelete.exists()) {
                     if (!fileToDelete.delete()) {
                         plugin.getLogger().log(Level.WARNING, "Failed to delete chat file: " + fileToDelete.getAbsolutePath());
                     }
                 }
                 // Clean up empty directories
                 if (chatDir.list() != null && chatDir.list().length == 0) {
                     if (!chatDir.delete()) {
                         plugin.getLogger().log(Level.WARNING, "Failed to delete empty chat directory: " + chatDir.getAbsolutePath());
                     }
                 }
                 if (playerChatLogDir.list() != null && playerChatLogDir.list().length == 0) {
                     playerChatLogDir.delete();
                 }
            }
        }
    }

    /**
     * Loads only the metadata for all saved chats into memory for quick access.
     * Actual conversation data is not loaded at this stage.
     */
    public void loadAllSavedChats() {
        // Rebuilds the slot lists from folder names alone, leaving every live slot null until
        // getChatEntry reads it.
        File playerChatHistoryBaseDir = new File(plugin.getDataFolder(), "playerchathistory");
        if (!playerChatHistoryBaseDir.exists()) return;

        File[] playerDirs = playerChatHistoryBaseDir.listFiles(File::isDirectory);
        if (playerDirs == null) return;

        for (File playerDir : playerDirs) {
            String dirName = playerDir.getName();
            // A folder such as "Steve-" followed by a UUID splits into 6 parts: one for the name
            // and five for the UUID. A name with one hyphen, like "a-b", gives 7 parts. Folders
            // with fewer than 6 parts are skipped.
            String[] parts = dirName.split("-");

            // A UUID is composed of 5 parts separated by hyphens. A player name can also contain hyphens.
            // This logic parses directories like "playerName-uuid-part1-part2-part3-part4-part5"
            if (parts.length >= 6) { 
                try {
                    // The last 5 parts are always the UUID
                    String uuidString = String.join("-", Arrays.copyOfRange(parts, parts.length - 5, parts.length));
                    // UUID.fromString throws IllegalArgumentException for a malformed tail, which
                    // skips the whole folder through the catch below.
                    UUID playerUUID = UUID.fromString(uuidString);
                    
                    // The rest of the parts are the player name
                    String playerName = String.join("-", Arrays.copyOfRange(parts, 0, parts.length - 5));

                    File[] chatDirs = playerDir.listFiles(File::isDirectory);
                    if (chatDirs == null) continue;

                    // The inner map is a HashMap here, while saveCurrentChat creates a
                    // ConcurrentHashMap for players first seen after startup.
                    Map<String, List<SavedChatEntry>> chatsForPlayer = playerSavedChats.computeIfAbsent(playerUUID, k -> new HashMap<>());

                    for (File chatDir : chatDirs) {
                        // The folder name is used as the key as-is. Folders written by this class
                        // already have lower-cased names, because resolveChatDir lower-cases the
                        // chat name.
                        String chatName = chatDir.getName();
                        File[] checkpointFiles = chatDir.listFiles((dir, name) -> name.startsWith("checkpoint") && name.endsWith(".blackforge"));
                        if (checkpointFiles == null) continue;

                        List<SavedChatEntry> chatVersions = new ArrayList<>();
                        // Sorting on the numeric value puts checkpoint10 after checkpoint9, where
                        // name order would not. A name without digits counts as 0. Digits too long
                        // for an int throw NumberFormatException, an IllegalArgumentException,
                        // which skips the whole player folder.
                        Arrays.sort(checkpointFiles, Comparator.comparingInt(f -> {
                            String n = f.getName().replaceAll("[^0-9]", "");
                            return n.isEmpty() ? 0 : Integer.parseInt(n);
                        }));
                        
                        for(File checkpointFile : checkpointFiles) {
                            String digits = checkpointFile.getName().replaceAll("[^0-9]", "");
                            int number = digits.isEmpty() ? 0 : Integer.parseInt(digits);
                            // Checkpoints deleted earlier leave gaps in the numbering; keep their slots as deleted.
                            while (chatVersions.size() < number - 1) {
                                chatVersions.add(DELETED_TOMBSTONE);
                            }
                            // Add a null placeholder to represent the stored file.
                            // The actual SavedChatEntry will be null until lazy-loaded by getChatEntry().
                            chatVersions.add(null);
                        }
                        
                        // A chat folder with no checkpoint files adds no chat and does not record
                        // a folder name.
                        if (!chatVersions.isEmpty()) {
                            chatsForPlayer.put(chatName, chatVersions);
                            // Recording the name found on disk makes later saves use this same
                            // folder, even if the player's current name is different.
                            folderNames.put(playerUUID, playerName);
                        }
                    }
                    
                    // Only a player folder with nothing at all in it is removed. The empty inner
                    // map created above stays in playerSavedChats either way.
                    if (chatsForPlayer.isEmpty() && playerDir.exists() && playerDir.list().length == 0) {
                        playerDir.delete(); // Clean up empty player directories
                    }

                } catch (IllegalArgumentException e) {
                    // This can happen if the directory name is not in the expected format.
                }
            }
        }
    }

    /** The player's chat folder: the one their chats were first saved in, under whatever name they had then. */
    private File playerChatLogDir(UUID playerUUID, String playerName) {
        // computeIfAbsent keeps the first name seen for a UUID, from disk or from the first save.
        // Later calls with a new name still get the original folder.
        return new File(plugin.getDataFolder(), "playerchathistory/" + folderNames.computeIfAbsent(playerUUID, k -> playerName) + "-" + playerUUID);
    }

    /**
     * Returns null unless the lower-cased chat name resolves to a direct child of the player
     * folder after normalization. Names like "../x", "a/b", "." or "" are rejected.
     */
    private File resolveChatDir(File playerChatLogDir, String chatName) {
        File chatDir = new File(playerChatLogDir, chatName.toLowerCase());
        Path base = playerChatLogDir.toPath().toAbsolutePath().normalize();
        Path target = chatDir.toPath().toAbsolutePath().normalize();
        if (!base.equals(target.getParent())) {
            return null;
        }
        return chatDir;
    }

    /**
     * Returns a one-based checkpoint number, or -1 when every slot is a tombstone or the list is
     * empty. Null slots count as live.
     */
    private int getLatestNonDeletedCheckpoint(List<SavedChatEntry> versions) {
        for (int i = versions.size() - 1; i >= 0; i--) {
            if (versions.get(i) != DELETED_TOMBSTONE) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Returns true for an empty list as well, since no slot is found that breaks the rule.
     */
    private boolean allVersionsDeleted(List<SavedChatEntry> versions) {
        for (SavedChatEntry entry : versions) {
            if (entry != DELETED_TOMBSTONE) {
                return false;
            }
        }
        return true;
    }
}
