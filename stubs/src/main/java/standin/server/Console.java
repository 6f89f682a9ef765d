// Stand-in launcher for the Minecraft server (Bukkit/Spigot): part of the console server that runs the plugins; not the real server.
package standin.server;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/** The console lines: the game's part (players joining, chatting, running commands, fighting...). */
final class Console {
    static final String USAGE = "Console lines: join <player> [op] | as <player> | quit <player> | /<command> [args] | chat <text> | click <n>"
            + " | spawn <entity-type> <name> | tame <name> | feed <name> <material> | hit <name> <damage> | kill <name> | damage <amount>"
            + " | die [killer] | break <material> | place <material> | move <dx> <dz> | advancement <key> | tick <n> | stop";
    private final StandInServer s;

    Console(StandInServer s) { this.s = s; }

    private static final class Usage extends RuntimeException {
        Usage(String message) { super(message, null, false, false); }
    }

    /** Runs a line on the caller's thread, hopping onto the main thread (or the async pool for chat) where the game would. */
    void handle(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] a = line.split("\\s+");
        try {
            switch (a[0]) {
                case "chat" -> {
                    if (a.length < 2) throw new Usage("Usage: chat <text>");
                    chat(current(), line.substring(4).strip());
                }
                case "click" -> click(a);
                default -> {
                    String l = line;
                    s.scheduler.onMain(() -> {
                        try {
                            onMain(a, l);
                        } catch (Usage u) {
                            s.print(u.getMessage());
                        }
                    });
                }
            }
        } catch (Usage u) {
            s.print(u.getMessage());
        } catch (RuntimeException e) {
            s.getLogger().log(Level.SEVERE, "Console line '" + line + "' failed", e);
        }
    }

    private StandInPlayer current() {
        StandInPlayer p = s.current;
        if (p == null || !p.online) throw new Usage("No current player: join <player> first");
        return p;
    }

    private void chat(StandInPlayer p, String text) {
        AsyncPlayerChatEvent async = new AsyncPlayerChatEvent(true, p, text);
        try {
            s.scheduler.async.submit(() -> s.plugins.callEvent(async)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        } catch (ExecutionException e) {
            s.getLogger().log(Level.SEVERE, "Chat event failed", e.getCause());
        }
        if (async.isCancelled()) return;
        s.scheduler.onMain(() -> {
            PlayerChatEvent sync = new PlayerChatEvent(p, async.getMessage());
            s.plugins.callEvent(sync);
            // The event's format and recipients are ignored, and the line goes to the console
            // only; Bukkit formats it with getFormat and sends it to everyone in getRecipients.
            if (!sync.isCancelled()) s.print("[all] <" + p.getName() + "> " + StandInServer.strip(sync.getMessage()));
        });
    }

    private void click(String[] a) {
        StandInPlayer p = current();
        int n = integer(a, 1, "Usage: click <n>");
        List<ClickEvent> clicks = p.lastClicks;
        if (n < 1 || n > clicks.size()) throw new Usage("No clickable part " + n + " in the last message to " + p.getName() + " (" + clicks.size() + " parts)");
        ClickEvent ce = clicks.get(n - 1);
        if (ce.getAction() == ClickEvent.Action.RUN_COMMAND) {
            String v = ce.getValue();
            if (v.startsWith("/")) s.scheduler.onMain(() -> s.dispatch(p, v.substring(1)));
            else chat(p, v);
        } else {
            s.print("[click] " + ce.getAction() + " " + ce.getValue());
        }
    }

    private void onMain(String[] a, String line) {
        if (line.startsWith("/")) {
            if (line.length() < 2) throw new Usage("Usage: /<command> [args]");
            StandInPlayer p = s.current;
            s.dispatch(p != null && p.online ? p : s.console, line.substring(1));
            return;
        }
        switch (a[0]) {
            case "join" -> join(a);
            case "as" -> {
                StandInPlayer p = onlinePlayer(arg(a, 1, "Usage: as <player>"));
                s.current = p;
            }
            case "quit" -> quit(onlinePlayer(arg(a, 1, "Usage: quit <player>")));
            case "spawn" -> spawn(a);
            case "tame" -> tame(a);
            case "feed" -> {
                StandInPlayer p = current();
                Entities.Mob mob = mob(arg(a, 1, "Usage: feed <name> <material>"));
                Material m = material(a, 2, "Usage: feed <name> <material>");
                p.getInventory().setItemInMainHand(new ItemStack(m));
                s.plugins.callEvent(new PlayerInteractEntityEvent(p, mob));
            }
            case "hit" -> hit(a);
            case "kill" -> {
                StandInPlayer p = current();
                killMob(mob(arg(a, 1, "Usage: kill <name>")), p);
            }
            case "damage" -> {
                StandInPlayer p = current();
                double amount = number(a, 1, "Usage: damage <amount>");
                EntityDamageEvent ev = new EntityDamageEvent(p, DamageCause.CUSTOM, amount);
                s.plugins.callEvent(ev);
                if (ev.isCancelled()) return;
                p.setLastDamageCause(ev);
                p.health = Math.max(0, p.health - ev.getFinalDamage());
                if (p.health <= 0) die(p, null, null, false);
            }
            case "die" -> {
                StandInPlayer p = current();
                if (a.length < 2) {
                    die(p, null, null, true);
                    return;
                }
                StandInPlayer killer = s.onlineList().stream().filter(o -> o.getName().equalsIgnoreCase(a[1])).findFirst().orElse(null);
                Entity by = killer != null ? killer : findMob(a[1]);
                if (by == null) throw new Usage("Usage: die [killer] (an online player or a mob name; no '" + a[1] + "')");
                die(p, killer, by, true);
            }
            case "break" -> {
                StandInPlayer p = current();
                Material m = material(a, 1, "Usage: break <material>");
                s.plugins.callEvent(new BlockBreakEvent(block(m), p));
            }
            case "place" -> {
                StandInPlayer p = current();
                Material m = material(a, 1, "Usage: place <material>");
                s.plugins.callEvent(new BlockPlaceEvent(block(m), p));
            }
            case "move" -> {
                StandInPlayer p = current();
                double dx = number(a, 1, "Usage: move <dx> <dz>"), dz = number(a, 2, "Usage: move <dx> <dz>");
                Location from = p.getLocation();
                PlayerMoveEvent ev = new PlayerMoveEvent(p, from, from.add(dx, 0, dz));
                s.plugins.callEvent(ev);
                if (!ev.isCancelled() && ev.getTo() != null) p.location = ev.getTo();
            }
            case "advancement" -> {
                StandInPlayer p = current();
                String key = arg(a, 1, "Usage: advancement <key>").toLowerCase(Locale.ROOT);
                int colon = key.indexOf(':');
                NamespacedKey nk = colon < 0 ? NamespacedKey.minecraft(key) : new NamespacedKey(key.substring(0, colon), key.substring(colon + 1));
                s.plugins.callEvent(new PlayerAdvancementDoneEvent(p, () -> nk));
            }
            case "tick" -> {
                int n = integer(a, 1, "Usage: tick <n>");
                if (n < 0) throw new Usage("Usage: tick <n>");
                for (int i = 0; i < n; i++) s.scheduler.tick();
            }
            default -> throw new Usage(USAGE);
        }
    }

    private void join(String[] a) {
        String name = arg(a, 1, "Usage: join <player> [op]");
        if (!name.matches("[A-Za-z0-9_]{1,16}") || (a.length > 2 && !a[2].equalsIgnoreCase("op"))) throw new Usage("Usage: join <player> [op]");
        for (StandInPlayer o : s.onlineList()) if (o.getName().equalsIgnoreCase(name)) throw new Usage(o.getName() + " is already online");
        StandInPlayer p = new StandInPlayer(s, name, a.length > 2, s.spawnLocation());
        s.online.put(p.getUniqueId(), p);
        s.remember(name, p.getUniqueId());
        s.savePlayers();
        s.current = p;
        // No join message is printed after the event, unlike Bukkit, which broadcasts the event's
        // join message.
        s.plugins.callEvent(new PlayerJoinEvent(p));
    }

    private void quit(StandInPlayer p) {
        // No quit message is printed either, though Bukkit broadcasts the event's quit message.
        s.plugins.callEvent(new PlayerQuitEvent(p));
        p.online = false;
        s.online.remove(p.getUniqueId());
        s.remember(p.getName(), p.getUniqueId());
        s.savePlayers();
        if (s.current == p) s.current = null;
    }

    private void spawn(String[] a) {
        StandInPlayer p = current();
        String usage = "Usage: spawn <entity-type> <name>";
        EntityType type;
        try {
            type = EntityType.valueOf(arg(a, 1, usage).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new Usage(usage + " (unknown entity type " + a[1] + ")");
        }
        if (type == EntityType.PLAYER || type == EntityType.ARROW || type == EntityType.DROPPED_ITEM) throw new Usage(usage + " (not a mob: " + type + ")");
        String name = arg(a, 2, usage);
        if (findMob(name) != null) throw new Usage(usage + " (a mob named " + name + " exists)");
        Location at = p.getLocation().add(1, 0, 0);
        Entities.Mob mob = type.isTameable() ? new Entities.TameableMob(type, at) : new Entities.Mob(type, at);
        mob.setCustomName(name);
        s.mobs.add(mob);
    }

    private void tame(String[] a) {
        StandInPlayer p = current();
        Entities.Mob mob = mob(arg(a, 1, "Usage: tame <name>"));
        if (!(mob instanceof Tameable t)) throw new Usage("Usage: tame <name> (" + mob.getType() + " cannot be tamed)");
        EntityTameEvent ev = new EntityTameEvent(mob, p);
        s.plugins.callEvent(ev);
        if (ev.isCancelled()) return;
        t.setOwner(p);
    }

    private void hit(String[] a) {
        StandInPlayer p = current();
        String usage = "Usage: hit <name> <damage>";
        String name = arg(a, 1, usage);
        double damage = number(a, 2, usage);
        LivingEntity target = findMob(name);
        if (target == null) target = s.onlineList().stream().filter(o -> o != p && o.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
        if (target == null) throw new Usage(usage + " (no mob or other player named " + name + ")");
        EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(p, target, DamageCause.ENTITY_ATTACK, damage);
        s.plugins.callEvent(ev);
        if (ev.isCancelled()) return;
        target.setLastDamageCause(ev);
        if (target instanceof Entities.Mob mob) {
            mob.health = Math.max(0, mob.health - ev.getFinalDamage());
            if (mob.health <= 0) killMob(mob, p);
        } else if (target instanceof StandInPlayer victim) {
            victim.health = Math.max(0, victim.health - ev.getFinalDamage());
            if (victim.health <= 0) die(victim, p, p, false);
        }
    }

    private void killMob(Entities.Mob mob, StandInPlayer killer) {
        mob.killer = killer;
        mob.health = 0;
        s.plugins.callEvent(new EntityDeathEvent(mob));
        // The mob drops nothing and gives no experience here; Bukkit spawns the event's drops and
        // experience.
        s.mobs.remove(mob);
    }

    /** A player's death: PlayerDeathEvent, the death message to all, then the respawn at full health. */
    private void die(StandInPlayer p, StandInPlayer killer, Entity by, boolean setCause) {
        p.killer = killer;
        if (setCause) {
            p.setLastDamageCause(by != null ? new EntityDamageByEntityEvent(by, p, DamageCause.ENTITY_ATTACK, p.health)
                    : new EntityDamageEvent(p, DamageCause.CUSTOM, p.health));
        }
        p.health = 0;
        String byName = by == null ? null : (by instanceof Player bp ? bp.getName() : by.getCustomName());
        PlayerDeathEvent ev = new PlayerDeathEvent(p, byName == null ? p.getName() + " died" : p.getName() + " was slain by " + byName);
        s.plugins.callEvent(ev);
        if (ev.getDeathMessage() != null && !ev.getDeathMessage().isEmpty()) s.print("[all] " + StandInServer.strip(ev.getDeathMessage()));
        // The player respawns at once, keeping the inventory and with no PlayerRespawnEvent;
        // Bukkit drops the event's drops and fires that event when the player respawns.
        p.health = 20;
        p.food = 20;
        p.killer = null;
        p.location = s.spawnLocation();
    }

    private Block block(Material m) { return () -> m; }

    private Entities.Mob findMob(String name) {
        for (Entities.Mob m : s.mobs) if (name.equalsIgnoreCase(m.getCustomName())) return m;
        return null;
    }

    private Entities.Mob mob(String name) {
        Entities.Mob m = findMob(name);
        if (m == null) throw new Usage("No mob named " + name + " (spawn <entity-type> <name>)");
        return m;
    }

    private StandInPlayer onlinePlayer(String name) {
        for (StandInPlayer p : s.onlineList()) if (p.getName().equalsIgnoreCase(name)) return p;
        throw new Usage(name + " is not online");
    }

    private static String arg(String[] a, int i, String usage) {
        if (a.length <= i) throw new Usage(usage);
        return a[i];
    }

    private static int integer(String[] a, int i, String usage) {
        try {
            return Integer.parseInt(arg(a, i, usage));
        } catch (NumberFormatException e) {
            throw new Usage(usage);
        }
    }

    private static double number(String[] a, int i, String usage) {
        try {
            double d = Double.parseDouble(arg(a, i, usage));
            if (Double.isNaN(d) || Double.isInfinite(d)) throw new Usage(usage);
            return d;
        } catch (NumberFormatException e) {
            throw new Usage(usage);
        }
    }

    private static Material material(String[] a, int i, String usage) {
        Material m = Material.matchMaterial(arg(a, i, usage));
        if (m == null) throw new Usage(usage + " (unknown material " + a[i] + ")");
        return m;
    }
}
