// Stand-in launcher for the Minecraft server (Bukkit/Spigot): part of the console server that runs the plugins; not the real server.
package standin.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Inventories: a plain slot array (empty slots are null), and the player's (0-35 main, 36-39 armour, 40 off hand). */
final class Inventories {
    private Inventories() {}

    static class Simple implements Inventory {
        final ItemStack[] slots;
        final String title;
        final InventoryType type;

        Simple(int size, String title, InventoryType type) {
            this.slots = new ItemStack[size];
            this.title = title;
            this.type = type;
        }

        @Override
        public synchronized ItemStack getItem(int index) { return slots[index]; }

        @Override
        public synchronized void setItem(int index, ItemStack item) { slots[index] = item == null || item.getType() == Material.AIR ? null : item; }

        @Override
        public synchronized ItemStack[] getContents() { return slots.clone(); }

        @Override
        public synchronized void setContents(ItemStack[] items) {
            if (items.length > slots.length) throw new IllegalArgumentException("Invalid inventory size (" + items.length + "); expected " + slots.length + " or less");
            for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null);
        }

        @Override
        public synchronized void clear() { java.util.Arrays.fill(slots, null); }

        @Override
        public InventoryType getType() { return type; }

        synchronized String describe() {
            List<String> items = new ArrayList<>();
            for (ItemStack i : slots) if (i != null) items.add(i.getType() + (i.getAmount() == 1 ? "" : " x" + i.getAmount()));
            return "[inventory " + title + ": " + (items.isEmpty() ? "empty" : String.join(", ", items)) + "]";
        }
    }

    static final class Player extends Simple implements PlayerInventory {
        /**
         * Nothing in this stub changes this value, so the main hand is always slot 0. Bukkit
         * follows the hotbar slot the player has selected.
         */
        private int heldSlot = 0;

        Player() { super(41, "Inventory", InventoryType.PLAYER); }

        private ItemStack orAir(ItemStack i) { return i == null ? new ItemStack(Material.AIR, 0) : i; }

        @Override
        public ItemStack getHelmet() { return getItem(39); }

        @Override
        public ItemStack getChestplate() { return getItem(38); }

        @Override
        public ItemStack getLeggings() { return getItem(37); }

        @Override
        public ItemStack getBoots() { return getItem(36); }

        @Override
        public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }

        @Override
        public void setItemInMainHand(ItemStack item) { setItem(heldSlot, item); }

        @Override
        public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    }
}
