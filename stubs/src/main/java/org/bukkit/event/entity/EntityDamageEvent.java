// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.event.entity;

import java.util.EnumMap;
import java.util.Map;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Cancellable;

public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final DamageCause cause;
    private final Map<DamageModifier, Double> modifiers = new EnumMap<>(DamageModifier.class);

    public enum DamageModifier { BASE, BLOCKING }

    public enum DamageCause { ENTITY_ATTACK, CUSTOM }

    public DamageCause getCause() { return cause; }

    /**
     * A null modifier gives 0 here, unlike Bukkit, which rejects it with an
     * IllegalArgumentException.
     */
    public double getDamage(DamageModifier type) { return modifiers.getOrDefault(type, 0.0); }

    public double getFinalDamage() {
        double total = 0;
        for (double d : modifiers.values()) total += d;
        return total;
    }

    private boolean cancel;

    @Override
    public boolean isCancelled() { return cancel; }

    @Override
    public void setCancelled(boolean cancel) { this.cancel = cancel; }

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        modifiers.put(DamageModifier.BASE, damage);
    }

    @Override
    public HandlerList getHandlers() { return handlers; }
}
