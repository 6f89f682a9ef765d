// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.CraftingInventory;
import org.bukkit.inventory.Recipe;
import org.bukkit.event.HandlerList;


public class CraftItemEvent extends InventoryClickEvent {
    private static final HandlerList handlers = new HandlerList();

    private final Recipe recipe;

    public Recipe getRecipe() { return recipe; }

    @Override
    public CraftingInventory getInventory() { return (CraftingInventory) super.getInventory(); }

    public CraftItemEvent(Recipe recipe, HumanEntity who, CraftingInventory inventory, int rawSlot, boolean shiftClick) {
        // Current item is the recipe result, not the clicked slot's item as in Bukkit.
        super(who, inventory, rawSlot, recipe.getResult(), shiftClick);
        this.recipe = recipe;
    }

    @Override
    public HandlerList getHandlers() { return handlers; }
}
