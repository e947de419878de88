package rs.lib.gl.ui;

import kit.core.display.ui.theme.FocusController;
import kit.core.widget.KeyInputEvent;
import scene.stage.DisplayObject;
import scene.stage.Stage;

/**
 * The stage's focus manager: key events go to the focused object.
 */
public class UiFocusManagerImpl extends FocusController {

    public UiFocusManagerImpl(Stage stage) {
        super(stage);
    }

    /**
     * True when the focused object handled the event.
     */
    public boolean handleKeyEvent(KeyInputEvent e) {
        DisplayObject focused = getFocused();
        return focused != null && focused.handleKeyEvent(e);
    }
}
