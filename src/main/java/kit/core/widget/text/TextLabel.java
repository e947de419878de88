package kit.core.widget.text;

import android.graphics.Paint;
import android.graphics.Typeface;

import scene.stage.Bounds;
import scene.stage.DisplayObject;
import scene.stage.element.FontStyle;

/**
 * One line of text in a font style (Paint's default size without one). Its size is the text's, as
 * android.graphics.Paint measures it, no wider than the max width (the renderer clips the rest);
 * an empty text has none. The colour tints it through the colour transform's multipliers.
 */
public class TextLabel extends DisplayObject {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private float maxWidth = Float.POSITIVE_INFINITY;

    public TextLabel(FontStyle fontStyle) {
        if (fontStyle != null) {
            setFontStyle(fontStyle);
        }
    }

    public void setFontStyle(FontStyle fontStyle) {
        paint.setTextSize(fontStyle.getSize());
        paint.setTypeface(Typeface.create(fontStyle.getFontName(), Typeface.NORMAL));
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    @Override
    public void getContentBounds(Bounds bounds) {
        if (text.isEmpty()) {
            bounds.setEmpty();
            return;
        }
        Paint.FontMetrics metrics = paint.getFontMetrics();
        bounds.set(0, 0, Math.min(paint.measureText(text), maxWidth), metrics.descent - metrics.ascent);
    }
}
