// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Stand-in for the Minecraft server's API: a player's items. Each item given is printed.
 */
public class PlayerInventory {

    private final Player owner;
    private ItemStack mainHand = new ItemStack(Material.AIR);

    public PlayerInventory(Player owner) {
        this.owner = owner;
    }

    public ItemStack getItemInMainHand() { return mainHand; }

    public void setItemInMainHand(ItemStack item) {
        mainHand = item;
        owner.sendMessage("(item in hand: " + item + ")");
    }

    public void addItem(ItemStack... added) {
        for (ItemStack item : added) {
            owner.sendMessage("(item given: " + item + ")");
        }
    }
}
