// Stand-in for the Minecraft server (Bukkit API): only what PackMaster calls.
package org.bukkit.event;

public interface Listener {
}
