package app.ui.overlay;

import app.screen.ScreenContext;

/**
 * What the ⋮ button sees of its screen: the screen context, the toolbar that holds the button and
 * the space (dp) above and below its icon.
 */
public class MenuContext {
    public float iconPadding = 12;
    private final ScreenContext myScreenContext;
    private final Toolbar myToolbar;

    public MenuContext(ScreenContext screenContext, Toolbar toolbar) {
        myScreenContext = screenContext;
        myToolbar = toolbar;
    }

    public ScreenContext getScreenContext() {
        return myScreenContext;
    }

    public Toolbar getToolbar() {
        return myToolbar;
    }
}
