// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.entity;

import java.net.InetSocketAddress;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {
    int getFoodLevel();

    InetSocketAddress getAddress();

    Spigot spigot();

    class Spigot {
        public void sendMessage(BaseComponent component) { sendMessage(new BaseComponent[] {component}); }

        public void sendMessage(BaseComponent... components) { throw new UnsupportedOperationException(); }

        public void sendMessage(ChatMessageType position, BaseComponent component) { sendMessage(position, new BaseComponent[] {component}); }

        public void sendMessage(ChatMessageType position, BaseComponent... components) { throw new UnsupportedOperationException(); }
    }
}
