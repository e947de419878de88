/*
 * Rebuilds the row from scratch on each setWeatherCells call, one square ImageView per cell. The
 * width and padding setters only affect views made afterwards, so they must be called before the
 * cells are set.
 */
package yo.radar.tile.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

/**
 * A row of weather icons, one per cell, each cell followed by the horizontal padding.
 */
public class WeatherCellsBar extends LinearLayout {
    private int cellWidth;
    private int cellPadding;

    public WeatherCellsBar(Context context) {
        super(context);
    }

    public void setCellWidth(int width) {
        cellWidth = width;
    }

    public void setCellHorizontalPadding(int padding) {
        cellPadding = padding;
    }

    /**
     * null shows no cells.
     */
    public void setWeatherCells(List<WeatherCell> cells) {
        removeAllViews();
        if (cells == null) return;
        for (WeatherCell cell : cells) {
            ImageView icon = new ImageView(getContext());
            // An empty cell still gets a blank ImageView, so every cell keeps its slot and later
            // icons do not shift left.
            if (!cell.isEmpty()) icon.setImageResource(cell.iconResId);
            LayoutParams params = new LayoutParams(cellWidth, cellWidth);
            params.rightMargin = cellPadding;
            addView(icon, params);
        }
    }
}
