/*
 * Callback that is handed a PetDataSnapshot for a pet event.
 */
package com.torrovo.ai.plugin.api;

public interface PetListener {
    void onPetEvent(PetDataSnapshot petData);
}
