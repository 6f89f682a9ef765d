// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;

public class ItemStack {
    private Material type;
    private int amount;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    /** The map stored in YAML (besides the "==" marker). */
    public Map<String, Object> serialize() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("type", type.name());
        if (amount != 1) m.put("amount", amount);
        return m;
    }

    public static ItemStack deserialize(Map<?, ?> args) {
        Material type = Material.matchMaterial(String.valueOf(args.get("type")));
        Object amount = args.get("amount");
        return new ItemStack(type == null ? Material.AIR : type, amount instanceof Number n ? n.intValue() : 1);
    }

    @Override
    public boolean equals(Object o) { return o instanceof ItemStack i && i.type == type && i.amount == amount; }

    @Override
    public int hashCode() { return Objects.hash(type, amount); }

    @Override
    public String toString() { return "ItemStack{" + type + " x " + amount + "}"; }
}
