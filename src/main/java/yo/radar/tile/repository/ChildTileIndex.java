/*
 * Maps a parent tile to the distinct child tiles waiting on it. The repository adds low-res
 * children under their min-zoom parent, then takes and removes that list when the parent's
 * download finishes.
 */
package yo.radar.tile.repository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import yo.radar.model.RadarTile;

/**
 *   Stores for each tile its child tiles
 */
public class ChildTileIndex {

    private Map<String, List<RadarTile>> children = new HashMap<>();

    /**
     * The key uses only x, y, z and period, so different layers do not get separate entries.
     */
    private static String key(RadarTile coord) {

        String timeString = coord.getPeriod().toString();

        return String.format("x=%d,y=%d,z=%d,time=%s", coord.getX(), coord.getY(), coord.getZ(), timeString);
    }

    public void addChild(RadarTile parent, RadarTile child) {

        String parentKey = key(parent);

        List<RadarTile> list = children.get(parentKey);

        list = list == null ? new ArrayList<>() : list;

        if (list.contains(child) == false){
            list.add(child);
            children.put(parentKey, list);
        }
    }

    public void removeChildren(RadarTile parent) {
        children.remove(key(parent));
    }

    public List<RadarTile> getChildren(RadarTile parent) {

        List<RadarTile> list = children.get(key(parent));

        if (list == null) {
            return null;
        }

        // Returns a read-only view of the stored list, not a copy.
        return Collections.unmodifiableList(list);
    }
}
