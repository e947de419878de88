package rs.lib.gl.ui;

/**
 * The backing of a panel or button, the size of it: shown while the widget is pressed or
 * highlighted (an update badge, a highlighted label).
 */
public class HighlightSkin extends UiComponent {
    private boolean highlighted;
    private boolean pressed;

    public HighlightSkin() {
        name = "skin";
        setVisible(false);
    }

    public void highlight() {
        highlighted = true;
        update();
    }

    public void unhighlight() {
        highlighted = false;
        update();
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    @Override
    public void setPressed(boolean pressed) {
        this.pressed = pressed;
        update();
    }

    private void update() {
        setVisible(highlighted || pressed);
    }
}
