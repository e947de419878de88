package rs.lib.gl.ui;

import android.view.KeyEvent;

import kit.core.widget.KeyInputEvent;

/**
 * A widget around one content widget, the size of it, with a skin behind it. Enter or D-pad centre
 * on the focused panel is its key action.
 */
public class UiPanel extends UiComponent {
    private final UiComponent content;

    public UiPanel(UiComponent content) {
        this.content = content;
        skin = new HighlightSkin();
        addChild(skin);
        addChild(content);
    }

    public UiComponent getContent() {
        return content;
    }

    @Override
    protected void doLayout() {
        content.apply();
        setSize(content.getWidth(), content.getHeight());
        skin.setSize(width, height);
    }

    @Override
    public boolean handleKeyEvent(KeyInputEvent e) {
        KeyEvent k = e.getKeyEvent();
        if (k.getAction() == KeyEvent.ACTION_UP && (k.getKeyCode() == KeyEvent.KEYCODE_ENTER
                || k.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)) {
            doKeyAction(e);
            if (e.handled) {
                return true;
            }
        }
        return super.handleKeyEvent(e);
    }

    protected void doKeyAction(KeyInputEvent e) {
    }
}
