// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in for the Minecraft server's API: a player of the stand-in server. What the player
 * receives is printed as {@code [name] text}. Operators hold every permission.
 */
public class Player implements CommandSender {

    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory;
    private final Spigot spigot = new Spigot();
    private boolean online = true;
    private boolean op;

    public Player(Server server, String name, UUID uniqueId) {
        this.server = server;
        this.name = name;
        this.uniqueId = uniqueId;
        this.inventory = new PlayerInventory(this);
    }

    @Override public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public void setOp(boolean op) { this.op = op; }
    public World getWorld() { return server.getWorld(); }
    public PlayerInventory getInventory() { return inventory; }
    public Spigot spigot() { return spigot; }

    @Override public boolean hasPermission(String permission) { return op; }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /** Chat components: printed with the command or URL that a click on them opens. */
    public class Spigot {
        public void sendMessage(BaseComponent component) {
            ClickEvent click = component.getClickEvent();
            sendMessage(component.toLegacyText() + (click == null ? "" : " <" + click.getAction() + " " + click.getValue() + ">"));
        }

        private void sendMessage(String message) {
            Player.this.sendMessage(message);
        }
    }
}
