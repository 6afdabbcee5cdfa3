// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.inventory.meta;

import java.util.List;

/**
 * Stand-in for the Minecraft server's API: an item's name and description.
 */
public class ItemMeta {

    private String displayName;
    private List<String> lore;

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setLore(List<String> lore) { this.lore = lore; }
}
