/*
 * Places an optional icon and a text label side by side, sizes the button and its highlight skin
 * around them, and turns touch motion into a press state and an action signal. Padding fields hold
 * NaN until they are set, so padding() can tell an unset padding from zero. The theme listener is
 * added when the button joins a stage and removed when it leaves, and each theme change reapplies
 * the alpha.
 */
package rs.lib.gl.ui;

import engine.core.system.event.Event;
import kit.core.display.event.SignalListener;
import kit.core.widget.IconSprite;
import kit.core.widget.text.TextLabel;
import scene.stage.Bounds;
import scene.stage.Stage;
import ui.event.Signal;

/**
 * A button: an icon and a text in a row inside its paddings (8 dp unless set), over its skin. A
 * touch that starts on it presses it; released on it, it dispatches onAction. With a width set the
 * row is centred in it. With an alpha key the icon and text take that theme alpha.
 */
public class UiButton extends UiComponent {
    private static final float DEFAULT_PADDING_DP = 8;

    public final Signal<Event> onAction = new Signal<>();
    private final TextLabel textField = new TextLabel(null);
    private IconSprite icon;
    private float paddingStart = Float.NaN;
    private float paddingEnd = Float.NaN;
    private float paddingTop = Float.NaN;
    private float paddingBottom = Float.NaN;
    private float fixedWidth = Float.NaN;
    private String alphaKey;
    /**
     * Kept in a field so that doStageRemoved() can remove the same listener instance it added.
     */
    private final SignalListener<Event> themeListener = e -> updateAlpha();

    public UiButton() {
        setInteractive(true);
        skin = new HighlightSkin();
        // Added before the label and the icon, so the skin comes first in child order beneath
        // them.
        addChild(skin);
        addChild(textField);
        getOnMotion().add(e -> {
            if (e.isStart()) {
                setPressed(true);
            } else if (e.isMove()) {
                // Sliding off the button unpresses it and sliding back presses it again, so the
                // action fires only when the release itself hits.
                setPressed(isHit());
            } else if (e.isEnd()) {
                setPressed(false);
                if (isHit()) {
                    onAction.dispatch(new Event("action"));
                }
            }
        });
    }

    public TextLabel getTextField() {
        return textField;
    }

    public void setText(String text) {
        textField.setText(text);
        invalidate();
    }

    public void setIcon(IconSprite icon) {
        // Removing the previous icon keeps at most one icon among the children.
        if (this.icon != null) {
            removeChild(this.icon);
        }
        this.icon = icon;
        addChild(icon);
        updateAlpha();
        invalidate();
    }

    public void setPaddingStart(float padding) {
        paddingStart = padding;
        invalidate();
    }

    public void setPaddingEnd(float padding) {
        paddingEnd = padding;
        invalidate();
    }

    public void setPaddingTop(float padding) {
        paddingTop = padding;
        invalidate();
    }

    public void setPaddingBottom(float padding) {
        paddingBottom = padding;
        invalidate();
    }

    public void setWidth(float width) {
        fixedWidth = width;
        invalidate();
    }

    public void setAlphaKey(String alphaKey) {
        this.alphaKey = alphaKey;
        updateAlpha();
    }

    private void updateAlpha() {
        Stage stage = getStage();
        // With no stage there is no UI manager to ask, and doStageAdded() calls this again once
        // the button has a stage.
        if (alphaKey == null || stage == null) {
            return;
        }
        float alpha = stage.getUiManager().getAlpha(alphaKey);
        textField.setAlpha(alpha);
        if (icon != null) {
            icon.setAlpha(alpha);
        }
    }

    private float padding(float padding) {
        if (!Float.isNaN(padding)) {
            return padding;
        }
        Stage stage = getStage();
        // Off stage the scale counts as 1, which gives 8. At a scale of 2 the default is 16.
        return DEFAULT_PADDING_DP * (stage == null ? 1 : stage.getUiManager().getScale());
    }

    @Override
    protected void doLayout() {
        float start = padding(paddingStart);
        float end = padding(paddingEnd);
        float top = padding(paddingTop);
        float iconWidth = 0;
        float iconHeight = 0;
        if (icon != null && icon.isVisible()) {
            iconWidth = icon.getWidth();
            iconHeight = icon.getHeight();
        }
        Bounds bounds = new Bounds();
        textField.getContentBounds(bounds);
        float rowWidth = iconWidth + bounds.getWidth();
        float rowHeight = Math.max(iconHeight, bounds.getHeight());
        // With a 24-wide icon, 40-wide text and paddings of 8, w is 8 + 64 + 8 = 80 and x is 8.
        float w = Float.isNaN(fixedWidth) ? start + rowWidth + end : fixedWidth;
        // A fixed width of 120 gives x = 8 + (120 − 16 − 64) / 2 = 28, which centres the row.
        float x = start + (w - start - end - rowWidth) / 2;
        if (icon != null) {
            icon.setX(x);
            icon.setY(top + (rowHeight - iconHeight) / 2);
        }
        textField.setX(x + iconWidth);
        textField.setY(top + (rowHeight - bounds.getHeight()) / 2);
        // The height is the top padding, plus the taller of icon and text, plus the bottom
        // padding.
        setSize(w, top + rowHeight + padding(paddingBottom));
        // Uses the width and height that setSize has just stored.
        skin.setSize(width, height);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        getStage().getUiManager().getOnChange().add(themeListener);
        updateAlpha();
    }

    @Override
    protected void doStageRemoved() {
        super.doStageRemoved();
        getStage().getUiManager().getOnChange().remove(themeListener);
    }
}
