package rs.lib.gl.ui.layout;

import java.util.List;

import rs.lib.gl.ui.LayoutBox;
import scene.stage.Bounds;
import scene.stage.DisplayObject;

/**
 * Places the visible children of a box in a row: paddingStart, the children gap apart, paddingEnd.
 * Across the row each child sits at the box's top, centre or bottom (alignment).
 */
public class FlowLayout {
    public static final int START = 1;
    public static final int CENTER = 2;
    public static final int END = 3;

    /**
     * The box takes the content's size even when it was given one.
     */
    public boolean fitContent;
    private float gap;
    private float paddingStart;
    private float paddingEnd;
    private int alignment = START;
    private final Bounds bounds = new Bounds();

    public void setGap(float gap) {
        this.gap = gap;
    }

    public void setPaddingStart(float paddingStart) {
        this.paddingStart = paddingStart;
    }

    public void setPaddingEnd(float paddingEnd) {
        this.paddingEnd = paddingEnd;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void apply(LayoutBox box) {
        List<DisplayObject> children = box.getChildren();
        float x = paddingStart;
        float rowHeight = 0;
        boolean first = true;
        for (DisplayObject child : children) {
            if (!child.isVisible()) {
                continue;
            }
            child.getContentBounds(bounds);
            if (!first) {
                x += gap;
            }
            first = false;
            child.setX(x);
            x += bounds.getWidth();
            rowHeight = Math.max(rowHeight, bounds.getHeight());
        }
        box.setContentSize(x + paddingEnd, rowHeight);
        float height = box.getHeight();
        for (DisplayObject child : children) {
            if (!child.isVisible()) {
                continue;
            }
            child.getContentBounds(bounds);
            float space = height - bounds.getHeight();
            child.setY(alignment == CENTER ? space / 2 : alignment == END ? space : 0);
        }
    }
}
