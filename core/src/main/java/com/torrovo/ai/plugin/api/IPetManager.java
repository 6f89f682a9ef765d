package com.torrovo.ai.plugin.api;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Registry of pets found by owner UUID and pet name, with loading and unloading for one player or
 * for all at once.
 */
public interface IPetManager {
    IPet getPet(UUID ownerUuid, String petName);
    void addPet(IPet pet);
    void removePet(UUID ownerUuid, String petName);
    List<IPet> getPlayersPets(UUID ownerUuid);
    List<IPet> getAllPets();
    void loadPetsForPlayer(Player player);
    void unloadPetsForPlayer(Player player);
    void loadAllPets();
}
