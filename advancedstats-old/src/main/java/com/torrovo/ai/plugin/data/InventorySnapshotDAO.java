package com.torrovo.ai.plugin.data;

import java.util.UUID;

import org.bukkit.inventory.ItemStack;

/**
 * Interface for Data Access Object (DAO) to interact with player inventory snapshots.
 */
public interface InventorySnapshotDAO {

    /**
     * Snapshots are stored per player under the given inventory index.
     */
    void saveInventorySnapshot(UUID playerId, int inventoryIndex, ItemStack[] contents);

    ItemStack[] getInventorySnapshot(UUID playerId, int inventoryIndex);

    /**
     * Removes all but the keepCount newest snapshots for this player.
     */
    void deleteOldestSnapshots(UUID playerId, int keepCount);
}
