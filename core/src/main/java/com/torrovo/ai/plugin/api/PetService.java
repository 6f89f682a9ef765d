/*
 * Looks up pet data by player UUID and registers pet event listeners.
 */
package com.torrovo.ai.plugin.api;

import java.util.UUID;

public interface PetService {
    PetDataSnapshot getPetData(UUID playerId);
    void registerPetListener(PetListener listener);
}
