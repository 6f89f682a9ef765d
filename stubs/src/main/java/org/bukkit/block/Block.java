// Stand-in for the Minecraft server (Bukkit/Spigot) API, written for this project's stand-in server; not the real Bukkit.
package org.bukkit.block;

import org.bukkit.Material;

public interface Block {
    Material getType();
}
