package com.belvelin.fastbuying.managers;

import java.awt.image.BufferedImage;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Draws the payment QR code on a map, so that the player can scan it from the screen. The image
 * is already scaled to the 128x128 canvas.
 */
public class QRMapRenderer extends MapRenderer {

    private final BufferedImage image;

    public QRMapRenderer(BufferedImage image) {
        this.image = image;
    }

    @Override
    public void render(MapView map, MapCanvas canvas, Player player) {
        canvas.drawImage(0, 0, image);
    }
}
