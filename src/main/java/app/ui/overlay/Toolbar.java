package app.ui.overlay;

import rs.lib.gl.ui.UiButton;
import rs.lib.gl.ui.UiComponent;

/**
 * The bar at the top of the overlay, as wide as it is given: the label at the start and the menu
 * button (buttonWidth wide) at the end, both centred across its height, which is theirs.
 */
public class Toolbar extends UiComponent {
    public final UiButton menuButton = new UiButton();
    public final float buttonWidth;
    private final UiComponent myLabel;

    public Toolbar(UiComponent label, float buttonWidth) {
        name = "toolbar";
        myLabel = label;
        this.buttonWidth = buttonWidth;
        menuButton.name = "menuButton";
        addChild(label);
        addChild(menuButton);
    }

    @Override
    protected void doLayout() {
        myLabel.apply();
        menuButton.apply();
        float h = Math.max(myLabel.getHeight(), menuButton.getHeight());
        myLabel.setY((h - myLabel.getHeight()) / 2);
        menuButton.setX(width - menuButton.getWidth());
        menuButton.setY((h - menuButton.getHeight()) / 2);
        setSize(width, h);
    }
}
