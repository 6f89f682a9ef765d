// Stand-in launcher for the Minecraft server (Bukkit/Spigot): part of the console server that runs the plugins; not the real server.
package standin.server;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** An online player driven from the console; what it is shown is printed as "[to <name>] <text>". */
final class StandInPlayer extends Entities.Living implements Player {
    private final StandInServer server;
    private final String name;
    private final boolean op;
    private final Inventories.Player inventory = new Inventories.Player();
    volatile boolean online = true;
    volatile int food = 20;
    /** The clickable parts of the last message with any, numbered from 1. */
    volatile List<ClickEvent> lastClicks = List.of();
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) { server.show(StandInPlayer.this, components, false); }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            server.show(StandInPlayer.this, components, position == ChatMessageType.ACTION_BAR);
        }
    };

    StandInPlayer(StandInServer server, String name, boolean op, Location spawn) {
        super(EntityType.PLAYER, offlineUuid(name), spawn);
        this.server = server;
        this.name = name;
        this.op = op;
    }

    static UUID offlineUuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    @Override
    public String getName() { return name; }

    @Override
    public void sendMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n", -1)) server.print("[to " + name + "] " + StandInServer.strip(line));
    }

    /**
     * An op holds every permission in this stub, even one whose default is false, which Bukkit
     * would deny an op without an explicit grant.
     */
    @Override
    public boolean hasPermission(String permission) { return op || server.plugins.grantedByDefault(permission); }

    @Override
    public boolean isOp() { return op; }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public int getFoodLevel() { return food; }

    @Override
    public Location getEyeLocation() { return location.add(0, 1.62, 0); }

    @Override
    public PlayerInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory inv) {
        Inventories.Simple s = inv instanceof Inventories.Simple si ? si : null;
        server.print("[to " + name + "] " + (s == null ? "[inventory]" : StandInServer.strip(s.describe())));
        return s == null ? null : new InventoryView() {};
    }

    /**
     * Always a loopback address, with a port from 50000 to 59999 taken from the name's hash.
     */
    @Override
    public InetSocketAddress getAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 50000 + Math.floorMod(name.hashCode(), 10000)); }

    @Override
    public Player.Spigot spigot() { return spigot; }

    @Override
    public String toString() { return "StandInPlayer{name=" + name + "}"; }
}
