/*
 * Turns Bukkit gameplay events into per-player counters such as distance, chat, blocks, combat,
 * deaths, crafting and jumps. Each handler loads the player's PlayerData from the
 * PlayerDataManager, changes one or more fields and saves it back right away, so each event is one
 * read-modify-write. The move handler shares one piece of state across calls: a per-UUID buffer of
 * sub-block distance. Most player-driven handlers also report activity to the addon, and the quit
 * handler removes it.
 */
package com.torrovo.ai.addon.advancedstats;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public class StatsListener implements Listener {
    
    private final AdvancedPlayerStatsAddon addon;
    private final PlayerDataManager playerDataManager;
    
    /**
     * The addon is used both for activity tracking and as the plugin that owns the scheduled chat
     * task.
     */
    public StatsListener(AdvancedPlayerStatsAddon addon, PlayerDataManager playerDataManager) {
        this.addon = addon;
        this.playerDataManager = playerDataManager;
    }
    
    /**
     * Holds, per player UUID, the horizontal distance that has not yet added up to a whole block,
     * so short moves are not lost by truncation.
     */
    private final java.util.Map<UUID, Double> distanceBuffer = new java.util.HashMap<>();

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Move, chat, block, join and death events record activity before any other work,
        // including moves that return early.
        addon.updateActivity(event.getPlayer().getUniqueId());
        // Only horizontal changes count, so moves that change only Y, or only the head rotation,
        // leave the stats and buffer untouched.
        if (event.getFrom().getX() == event.getTo().getX() && event.getFrom().getZ() == event.getTo().getZ()) return;
        
        // Y is zeroed on both ends, so climbing or falling adds nothing; a move from (0,64,0) to
        // (0.3,70,0.4) gives 0.5.
        double distance = event.getFrom().toVector().setY(0).distance(event.getTo().toVector().setY(0));
        if (distance > 0) {
            UUID uuid = event.getPlayer().getUniqueId();
            // For example, a buffered 0.7 plus a 0.5 move gives 1.2, so 1 block is saved and 0.2
            // is kept for the next move.
            double buf = distanceBuffer.getOrDefault(uuid, 0.0) + distance;
            
            // Only whole blocks are stored; the fractional remainder carries over
            if (buf >= 1.0) {
                PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
                data.setDistanceTraveled(data.getDistanceTraveled() + (long)buf);
                playerDataManager.savePlayerData(event.getPlayer(), data);
                buf -= (long)buf;
            }
            distanceBuffer.put(uuid, buf);
        }
    }

    @EventHandler
    public void onPlayerChat(org.bukkit.event.player.AsyncPlayerChatEvent event) {
        addon.updateActivity(event.getPlayer().getUniqueId());
        // The length is read here so the scheduled task only needs this number from the event's
        // message.
        int chars = event.getMessage().length();
        // Chat comes on its own thread; the player's file is read and written on the main thread,
        // like in the other handlers and the minute timer.
        Bukkit.getScheduler().runTask(addon, () -> {
            PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
            data.setTotalChats(data.getTotalChats() + 1);
            data.setTotalChatChars(data.getTotalChatChars() + chars);
            playerDataManager.savePlayerData(event.getPlayer(), data);
        });
    }
    
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        addon.updateActivity(event.getPlayer().getUniqueId());
        PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
        data.setBlocksBroken(data.getBlocksBroken() + 1);
        
        // Any material whose enum name ends in _ORE counts, which covers the deepslate and nether
        // variants; ancient debris needs its own check because its name lacks that suffix.
        if (event.getBlock().getType().toString().endsWith("_ORE") || 
            event.getBlock().getType() == Material.ANCIENT_DEBRIS) {
            data.setOresMined(data.getOresMined() + 1);
        }
        
        playerDataManager.savePlayerData(event.getPlayer(), data);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        addon.updateActivity(event.getPlayer().getUniqueId());
        PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
        data.setBlocksPlaced(data.getBlocksPlaced() + 1);
        playerDataManager.savePlayerData(event.getPlayer(), data);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        addon.updateActivity(event.getPlayer().getUniqueId());
        PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
        data.setTimesJoined(data.getTimesJoined() + 1);
        playerDataManager.savePlayerData(event.getPlayer(), data);
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        addon.updateActivity(event.getEntity().getUniqueId());
        PlayerData killedData = playerDataManager.getPlayerData(event.getEntity());
        killedData.setTimesKilled(killedData.getTimesKilled() + 1);
        // The victim's file is saved last, after the killer's, so both counters are written even
        // when the victim's record is changed on several branches.
        killedData.setPvpStreak(0); // Reset streak on death

        // A player killer takes priority; otherwise the last damage cause decides between mob,
        // player and environment, and anything that was not entity damage counts as environment.
        if (event.getEntity().getKiller() != null) {
            killedData.setDeathsByPlayer(killedData.getDeathsByPlayer() + 1);
            Player killer = event.getEntity().getKiller();
            
            PlayerData killerData = playerDataManager.getPlayerData(killer);
            killerData.setPlayersKilled(killerData.getPlayersKilled() + 1);
            killerData.setPvpStreak(killerData.getPvpStreak() + 1);
            playerDataManager.savePlayerData(killer, killerData);
        } else if (event.getEntity().getLastDamageCause() instanceof org.bukkit.event.entity.EntityDamageByEntityEvent cause) {
            // Any non-player damager counts as a mob here, including non-player entities such as
            // projectiles.
            if (!(cause.getDamager() instanceof Player)) {
                killedData.setDeathsByMob(killedData.getDeathsByMob() + 1);
            } else {
                killedData.setDeathsByPlayer(killedData.getDeathsByPlayer() + 1);
            }
        } else {
            killedData.setDeathsByEnvironment(killedData.getDeathsByEnvironment() + 1);
        }
        playerDataManager.savePlayerData(event.getEntity(), killedData);
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        addon.removeActivity(event.getPlayer().getUniqueId());
    }
    
    @EventHandler
    public void onEntityDamage(org.bukkit.event.entity.EntityDamageEvent event) {
        // Bukkit delivers every damage subclass, including entity-versus-entity damage, to this
        // handler, so damage taken is counted here for all causes.
        if (event.getEntity() instanceof Player player) {
            PlayerData data = playerDataManager.getPlayerData(player);
            // Update health and total damage taken
            data.setHealth(Math.max(0, player.getHealth() - event.getFinalDamage()));
            data.setTotalDamageTaken(data.getTotalDamageTaken() + event.getFinalDamage());
            playerDataManager.savePlayerData(player, data);
        }
    }

    @EventHandler
    public void onEntityDamageByEntity(org.bukkit.event.entity.EntityDamageByEntityEvent event) {
        // In player-versus-player hits both branches run and load two separate PlayerData records.
        if (event.getDamager() instanceof Player player) {
            PlayerData data = playerDataManager.getPlayerData(player);
            data.setTotalDamageDealt(data.getTotalDamageDealt() + event.getFinalDamage());
            // The record only grows: a 7.5 hit replaces a stored 6.0, while a later 4.0 hit leaves
            // 7.5.
            if (event.getFinalDamage() > data.getHighestSingleHit()) {
                data.setHighestSingleHit(event.getFinalDamage());
            }
            playerDataManager.savePlayerData(player, data);
        }
        if (event.getEntity() instanceof Player player) {
            // A negative blocking modifier means a shield absorbed damage
            double blockedDamage = event.getDamage(org.bukkit.event.entity.EntityDamageEvent.DamageModifier.BLOCKING);
            if (blockedDamage < 0) {
                 PlayerData data = playerDataManager.getPlayerData(player);
                 data.setShieldBlocks(data.getShieldBlocks() + 1);
                 playerDataManager.savePlayerData(player, data);
            }
        }
    }

    @EventHandler
    public void onEntityShootBow(org.bukkit.event.entity.EntityShootBowEvent event) {
        if (event.getEntity() instanceof Player player) {
            PlayerData data = playerDataManager.getPlayerData(player);
            // A missing bow item, or any item other than a crossbow, is counted as a normal arrow
            // shot.
            if (event.getBow() != null && event.getBow().getType() == Material.CROSSBOW) {
                data.setCrossbowShots(data.getCrossbowShots() + 1);
            } else {
                data.setArrowsShot(data.getArrowsShot() + 1);
            }
            playerDataManager.savePlayerData(player, data);
        }
    }
    
    @EventHandler
    public void onProjectileHit(org.bukkit.event.entity.ProjectileHitEvent event) {
        if (event.getEntity() instanceof org.bukkit.entity.AbstractArrow arrow && arrow.getShooter() instanceof Player player) {
            // Only hits on entities count; arrows landing on blocks leave the hit counters
            // unchanged.
            if (event.getHitEntity() != null) { // Check if it hit an entity
                PlayerData data = playerDataManager.getPlayerData(player);
                // The crossbow split uses the arrow's own flag, not the item in hand, so a hit is
                // credited to the weapon that fired it.
                if (arrow.isShotFromCrossbow()) {
                    data.setCrossbowHits(data.getCrossbowHits() + 1);
                } else {
                    data.setArrowsHit(data.getArrowsHit() + 1);
                }
                playerDataManager.savePlayerData(player, data);
            }
        }
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        // PlayerDeathEvent is a subclass of EntityDeathEvent, so this guard keeps player deaths,
        // which onPlayerDeath handles, out of the mob kill count.
        if (!(event.getEntity() instanceof Player)) {
            // Check if there is a killer
            if (event.getEntity().getKiller() != null) {
                // If the killer is a player, track it
                 Player killer = event.getEntity().getKiller();
                 PlayerData data = playerDataManager.getPlayerData(killer);
                 data.setMobKills(data.getMobKills() + 1);
                 playerDataManager.savePlayerData(killer, data);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onCraftItem(org.bukkit.event.inventory.CraftItemEvent event) {
        if (event.getWhoClicked() instanceof Player player) {
            // For a single click, the recipe's result amount is added as is, for example 4 planks
            // from one log.
            int amount = event.getRecipe().getResult().getAmount();
            if (event.isShiftClick()) {
                // Estimate crafts by the smallest ingredient stack in the grid
                int maxCraftable = 10000;
                for (org.bukkit.inventory.ItemStack item : event.getInventory().getMatrix()) {
                    if (item == null || item.getType() == Material.AIR) continue;
                    // Each non-empty slot limits the count by its stack size, so stacks of 16 and
                    // 3 give 3 crafts, without regard to how many of that item one craft uses or
                    // to free inventory space.
                    maxCraftable = Math.min(maxCraftable, item.getAmount());
                }
                if (maxCraftable == 10000) maxCraftable = 1; // Fallback
                // For example, 4 planks per craft times 16 logs adds 64.
                amount *= maxCraftable;
            }
            PlayerData data = playerDataManager.getPlayerData(player);
            data.setItemsCrafted(data.getItemsCrafted() + amount);
            playerDataManager.savePlayerData(player, data);
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onEnchantItem(org.bukkit.event.enchantment.EnchantItemEvent event) {
        Player player = event.getEnchanter();
        PlayerData data = playerDataManager.getPlayerData(player);
        // Enchanting-table use and taking an anvil result share this one counter.
        data.setItemsEnchanted(data.getItemsEnchanted() + 1);
        playerDataManager.savePlayerData(player, data);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        if (event.getWhoClicked() instanceof Player player && 
            event.getInventory().getType() == org.bukkit.event.inventory.InventoryType.ANVIL) {
            // Raw slot 2 is the anvil's result slot
            if (event.getRawSlot() == 2 && event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
                PlayerData data = playerDataManager.getPlayerData(player);
                data.setItemsEnchanted(data.getItemsEnchanted() + 1);
                playerDataManager.savePlayerData(player, data);
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onStatisticIncrement(org.bukkit.event.player.PlayerStatisticIncrementEvent event) {
        // Each JUMP increment is treated as exactly one jump.
        if (event.getStatistic() == org.bukkit.Statistic.JUMP) {
            PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
            data.setJumps(data.getJumps() + 1);
            playerDataManager.savePlayerData(event.getPlayer(), data);
        } else if (event.getStatistic() == org.bukkit.Statistic.SNEAK_TIME) {
            // Sneak time is added as the change in the statistic, so a step from 120 to 125 adds
            // 5, and a zero or negative change is ignored.
            int diff = event.getNewValue() - event.getPreviousValue();
            if (diff > 0) {
                PlayerData data = playerDataManager.getPlayerData(event.getPlayer());
                data.setSneakTime(data.getSneakTime() + diff);
                playerDataManager.savePlayerData(event.getPlayer(), data);
            }
        }
    }
}
