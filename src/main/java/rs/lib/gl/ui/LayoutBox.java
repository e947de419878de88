package rs.lib.gl.ui;

import rs.lib.gl.ui.layout.FlowLayout;
import scene.stage.DisplayObject;

/**
 * A widget whose children its layout places. Its size is its content's unless it was given one
 * and the layout does not fit content.
 */
public class LayoutBox extends UiComponent {
    private final FlowLayout layout;
    private boolean sized;

    public LayoutBox(FlowLayout layout) {
        this.layout = layout;
    }

    public FlowLayout getLayout() {
        return layout;
    }

    @Override
    public void addChild(DisplayObject child) {
        super.addChild(child);
        invalidate();
    }

    @Override
    public void setSize(float width, float height) {
        sized = true;
        super.setSize(width, height);
    }

    /**
     * Called by the layout with the size its children take.
     */
    public void setContentSize(float width, float height) {
        if (layout.fitContent || !sized) {
            super.setSize(width, height);
        }
    }

    @Override
    protected void doLayout() {
        layout.apply(this);
    }
}
