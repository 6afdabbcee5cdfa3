// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.map;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the Minecraft server's API: the 128 by 128 pixels of a map. The stand-in keeps them
 * as an image that can be read back.
 */
public class MapCanvas {

    private final BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);

    public void drawImage(int x, int y, Image drawn) {
        image.getGraphics().drawImage(drawn, x, y, null);
    }

    public BufferedImage getImage() { return image; }
}
