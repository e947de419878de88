package yo.radar.tile.repository;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

import yo.radar.model.RadarTile;

/**
 *   Creates tiles by cropping and resizing the bitmap of a parent tile from a lower zoom level
 */
public class BitmapTileZoomer implements TileZoomer {


    @Override
    public TileData zoomTile(RadarTile coord, TileData parentTile) {

        int parentZoom = parentTile.coord.getZ();
        int zoom = coord.getZ();

        // The target must be at or deeper than the parent, since cropping only enlarges.
        if (zoom < parentZoom || zoom < 1) {
            throw new RuntimeException("Invalid target zoom level");
        }

        byte[] imageData = parentTile.data;

        // parent tile
        Bitmap src = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, null);

        if (src == null) {
            return null;
        }

        // Crop edge is 256 divided by 2^(zoom difference), at least 1 px. For a parent at z4 and
        // target at z6, the factor is 4 and part is 64.
        int part = Math.max(1, 256 / (1 << (zoom - parentZoom)));

        int gapX = 1 << (zoom - parentZoom);
        int gapY = 1 << (zoom - parentZoom);

        // The offset is the tile's position within the parent grid. For x=13 and gap 4, 13 mod 4 =
        // 1 gives dx 64. Non-negative coordinates are assumed.
        int dx = (coord.getX() - (coord.getX() / gapX) * gapX) * 256 / gapX;
        int dy = (coord.getY() - (coord.getY() / gapY) * gapY) * 256 / gapY;

        // cut out a sub tile
        Bitmap cutBmp = Bitmap.createBitmap(src, dx, dy, part, part);

        // target tile size
        int tsize = TileData.tileSize;

        // scale up to tile size
        Bitmap resized = Bitmap.createScaledBitmap(cutBmp, tsize, tsize, true);

        // The crop is released once scaled, because only the resized bitmap is encoded.
        cutBmp.recycle();

        // convert to byte array
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        boolean hasData = resized.compress(Bitmap.CompressFormat.PNG, 100, bos);

        TileData tile = null;

        if (hasData) {
            tile = new TileData(coord, bos.toByteArray());
        }

        resized.recycle();

        return tile;
    }

    @Override
    public RadarTile parentOf(RadarTile coord, int newZoom) {

        // Integer division maps to the covering tile, e.g. (13,22) at z6 to z4 divides by 4,
        // giving (3,5).
        int delta = 1 << (coord.getZ() - newZoom);

        int x = coord.getX() / delta;
        int y = coord.getY() / delta;

        return new RadarTile(x, y, newZoom, coord.getPeriod(), coord.getLayer());
    }
}
