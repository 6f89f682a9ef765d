// Stand-in launcher for the Minecraft server (Bukkit/Spigot): part of the console server that runs the plugins; not the real server.
package standin.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.ItemStack;

/** The world and the entities in it (mobs, dropped items); players are StandInPlayer. */
final class Entities {
    private Entities() {}

    static final class StandInWorld implements World {
        private final String name;

        StandInWorld(String name) { this.name = name; }

        @Override
        public String getName() { return name; }

        /**
         * The stack argument is ignored and the location is used as given. Bukkit spawns an item
         * entity that holds the stack, nudged off the spot at random.
         */
        @Override
        public Item dropItemNaturally(Location location, ItemStack item) { return new DroppedItem(location); }
    }

    abstract static class Base implements Entity {
        final EntityType type;
        final UUID uuid;
        volatile String customName;
        volatile Location location;
        volatile EntityDamageEvent lastDamageCause;

        Base(EntityType type, UUID uuid, Location location) {
            this.type = type;
            this.uuid = uuid;
            this.location = location;
        }

        @Override
        public EntityType getType() { return type; }

        @Override
        public UUID getUniqueId() { return uuid; }

        @Override
        public String getCustomName() { return customName; }

        @Override
        public void setCustomName(String name) { this.customName = name; }

        @Override
        public Location getLocation() { return location; }

        @Override
        public World getWorld() { return location.getWorld(); }

        @Override
        public List<Entity> getNearbyEntities(double x, double y, double z) {
            List<Entity> out = new ArrayList<>();
            for (Entity e : StandInServer.instance().entities()) {
                if (e == this || e.getWorld() != getWorld()) continue;
                Location l = e.getLocation();
                if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y && Math.abs(l.getZ() - location.getZ()) <= z) out.add(e);
            }
            return out;
        }

        @Override
        public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }

        @Override
        public void setLastDamageCause(EntityDamageEvent event) { this.lastDamageCause = event; }

        @Override
        public String toString() { return getClass().getSimpleName() + "{" + type + (customName == null ? "" : " '" + customName + "'") + "}"; }
    }

    /** What mobs and players share: health, the killer, and sight of anything in the same world. */
    abstract static class Living extends Base implements LivingEntity {
        volatile double health = 20;
        volatile Player killer;

        Living(EntityType type, UUID uuid, Location location) { super(type, uuid, location); }

        @Override
        public double getHealth() { return health; }

        @Override
        public Player getKiller() { return killer; }

        /**
         * Only the worlds are compared, so blocks never hide anything here. Bukkit traces a ray
         * through the blocks between the eyes.
         */
        @Override
        public boolean hasLineOfSight(Entity other) { return other.getWorld() == getWorld(); }
    }

    static class Mob extends Living {
        Mob(EntityType type, Location location) { super(type, UUID.randomUUID(), location); }

        @Override
        public Location getEyeLocation() { return location.add(0, 0.5, 0); }
    }

    static final class TameableMob extends Mob implements Tameable {
        private volatile UUID owner;

        TameableMob(EntityType type, Location location) { super(type, location); }

        @Override
        public boolean isTamed() { return owner != null; }

        @Override
        public AnimalTamer getOwner() {
            UUID o = owner;
            if (o == null) return null;
            Player p = StandInServer.instance().getPlayer(o);
            return p != null ? p : StandInServer.instance().getOfflinePlayer(o);
        }

        @Override
        public void setOwner(AnimalTamer tamer) { owner = tamer == null ? null : tamer.getUniqueId(); }
    }

    static final class DroppedItem extends Base implements Item {
        DroppedItem(Location location) { super(EntityType.DROPPED_ITEM, UUID.randomUUID(), location); }
    }
}
