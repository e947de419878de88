/*
 * Keeps the editable sky mask in the request's mask bitmap. onCreate picks its starting content
 * and sets up a round stroke, and the touch listener draws into that same bitmap, so strokes stay
 * in the request after the view is gone. Touch points go through the mask view's inverted image
 * matrix, so strokes land in bitmap pixels whatever the view's scaling. Next asks the editor for
 * the level step.
 */
package app.valdero.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import app.ui.valdero.navigation.NavigationHelper;
import core.lib.i18n.Localizer;
import yo.app.R;
import yo.valdero.core.SaveRequest;

/**
 * The sky eraser: the photo under its sky mask; where the user drags, the photo is erased (the
 * mask marks the sky there). It starts from the auto-detected sky when there is one.
 */
public class SkyEraserFragment extends BaseFragment {
    private static final int SKY_COLOR = 0xFF64B5F6;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Previous stroke point in mask pixels, kept between touch events so each event draws one
     * segment on from it.
     */
    private final float[] last = new float[2];

    public SkyEraserFragment() {
        super("SkyEraserFragment");
    }

    @Override
    protected String getTitle() {
        return Localizer.localize("Erase the sky");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SaveRequest req = getSaveRequest();
        Bitmap photo = req.originalBitmap;
        // A preview always replaces the mask with a new mutable ARGB copy, so the preview itself
        // is never drawn on. Otherwise a mask from an earlier visit is kept, and only when there
        // is none is a transparent one of the photo's size made.
        if (req.previewBitmap != null) req.mask = req.previewBitmap.copy(Bitmap.Config.ARGB_8888, true);
        else if (req.mask == null) req.mask = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        paint.setColor(SKY_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The brush scales with the bitmap, not the screen; a 1200 px wide mask gets a 120 px
        // stroke.
        paint.setStrokeWidth(req.mask.getWidth() / 10f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        SaveRequest req = getSaveRequest();
        ((ImageView) layout.findViewById(R.id.photo)).setImageBitmap(req.originalBitmap);
        ImageView maskView = layout.findViewById(R.id.mask);
        maskView.setImageBitmap(req.mask);
        maskView.setOnTouchListener((v, e) -> {
            float[] point = {e.getX(), e.getY()};
            Matrix inverse = new Matrix();
            maskView.getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            // On down, the last point becomes the touch itself, so the first segment is a round
            // dot rather than a line from the previous gesture's end.
            if (e.getAction() == MotionEvent.ACTION_DOWN) System.arraycopy(point, 0, last, 0, 2);
            // The canvas wraps req.mask, so each segment changes the request's bitmap directly.
            new Canvas(req.mask).drawLine(last[0], last[1], point[0], point[1], paint);
            System.arraycopy(point, 0, last, 0, 2);
            // The bitmap was changed in place, so the view is told to draw it again.
            maskView.invalidate();
            // Consuming every event, down included, keeps the move events coming.
            return true;
        });
        Button next = layout.findViewById(R.id.button);
        next.setText(Localizer.localize("Next"));
        next.setOnClickListener(v -> getRotationListener().onStepRequested(NavigationHelper.STEP_LEVEL));
        return layout;
    }
}
