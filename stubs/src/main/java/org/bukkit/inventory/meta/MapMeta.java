// Stand-in for the Minecraft server's API, written for this plugin (see README).
package org.bukkit.inventory.meta;

import org.bukkit.map.MapView;

/**
 * Stand-in for the Minecraft server's API: a filled map's data, with the map it shows.
 */
public class MapMeta extends ItemMeta {

    private MapView mapView;

    public MapView getMapView() { return mapView; }
    public void setMapView(MapView mapView) { this.mapView = mapView; }
}
