/*
 * Single-method callback handed a PetDataSnapshot for each pet event it receives.
 */
package com.torrovo.ai.api;

public interface PetListener {
    void onPetEvent(PetDataSnapshot snapshot);
}
