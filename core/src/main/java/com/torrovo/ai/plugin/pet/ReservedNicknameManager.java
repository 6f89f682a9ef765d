package com.torrovo.ai.plugin.pet;

import com.torrovo.ai.plugin.NSRAIPlugin;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Stores nickname to owner UUID in pets/reserved_nicknames.yml. Keys are lowercased, so
 * reservations ignore case, and a dot is stored as "%2E", so it is not read as a path separator.
 */
public class ReservedNicknameManager {
    private final NSRAIPlugin plugin;
    private final File reservedNicknamesFile;
    private final FileConfiguration reservedNicknamesConfig;

    public ReservedNicknameManager(NSRAIPlugin plugin) {
        this.plugin = plugin;
        File petsFolder = new File(plugin.getDataFolder(), "pets");
        // The folder must exist before createNewFile, or that call throws.
        if (!petsFolder.exists()) {
            petsFolder.mkdirs();
        }
        this.reservedNicknamesFile = new File(petsFolder, "reserved_nicknames.yml");
        if (!reservedNicknamesFile.exists()) {
            try {
                reservedNicknamesFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Loaded once at construction; later edits to the file on disk are not seen.
        this.reservedNicknamesConfig = YamlConfiguration.loadConfiguration(reservedNicknamesFile);
    }

    public synchronized void reserveNickname(String nickname, UUID ownerUuid) {
        reservedNicknamesConfig.set(key(nickname), ownerUuid.toString());
        saveConfig();
    }

    public synchronized void releaseNickname(String nickname) {
        // Setting null removes the key, so isNicknameReserved turns false afterward.
        reservedNicknamesConfig.set(key(nickname), null);
        saveConfig();
    }

    public synchronized boolean isNicknameReserved(String nickname) {
        return reservedNicknamesConfig.isSet(key(nickname));
    }

    public synchronized UUID getReservedNicknameOwner(String nickname) {
        String uuidStr = reservedNicknamesConfig.getString(key(nickname));
        // A stored value that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException.
        return uuidStr != null ? UUID.fromString(uuidStr) : null;
    }

    /** "%2E" holds an upper-case letter, so it never appears in a lowercased nickname. */
    private static String key(String nickname) {
        return nickname.toLowerCase().replace(".", "%2E");
    }

    /** Saves on the calling thread, so saves land in the order they were made. */
    private synchronized void saveConfig() {
        try {
            reservedNicknamesConfig.save(reservedNicknamesFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Could not save reserved_nicknames.yml!");
            e.printStackTrace();
        }
    }
}
