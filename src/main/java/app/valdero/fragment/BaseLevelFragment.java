/*
 * Shows the photo turned by the default view's rotation and lets a touch set that view's horizon
 * level. The level is stored at full resolution, so touch rows are multiplied by the request's
 * sample size and divided by it again to draw the line. The image view's matrix maps both ways:
 * inverted for touches, as it is for the line. setLayoutMode must be called before the step
 * resumes for its orientation to apply.
 */
package app.valdero.fragment;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.SaveRequest;

/**
 * A level step: the photo (turned by the view's rotation) with a line the user drags to the level;
 * the level is kept in the view manifest in photo pixels. While it shows, the editor is held in the
 * layout mode's screen orientation.
 */
public class BaseLevelFragment extends BaseFragment {
    /**
     * Stays UNDEFINED unless setLayoutMode is called, so onResume then asks for no fixed
     * orientation.
     */
    private int layoutMode = Configuration.ORIENTATION_UNDEFINED;
    private ImageView photoView;
    private View line;

    public BaseLevelFragment(String tag) {
        super(tag);
    }

    protected void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    @Override
    protected String getTitle() {
        return Localizer.localize("Horizon level");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.level_fragment, container, false);
        SaveRequest req = getSaveRequest();
        LandscapeViewManifest view = req.landscape.getManifest().getDefaultView();
        Matrix rotation = new Matrix();
        rotation.postRotate(view.getRotation());
        Bitmap photo = req.originalBitmap;
        // With a 90 or 270 degree rotation, width and height swap, so all later heights are of the
        // turned photo.
        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), rotation, true);
        // Default level is half the turned height, scaled up; height 999 at sample size 4 gives
        // 499 * 4 = 1996 (integer division).
        if (!view.isHorizonLevelSet()) view.setHorizonLevel(photo.getHeight() / 2 * req.sampleSize);
        photoView = layout.findViewById(R.id.photo);
        photoView.setImageBitmap(photo);
        line = layout.findViewById(R.id.line);
        // The line is placed again after each layout, when the image matrix and the view's top are
        // current.
        photoView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeLine());
        int maxLevel = photo.getHeight() * req.sampleSize;
        photoView.setOnTouchListener((v, e) -> {
            float[] point = {e.getX(), e.getY()};
            Matrix inverse = new Matrix();
            photoView.getImageMatrix().invert(inverse);
            inverse.mapPoints(point);
            // Touch y in bitmap rows is scaled up and clamped to 0..maxLevel; row 120 at sample
            // size 4 gives 480.
            view.setHorizonLevel(Math.max(0, Math.min(maxLevel, Math.round(point[1] * req.sampleSize))));
            placeLine();
            // Returning true for every event except cancel keeps the rest of the gesture coming to
            // this listener.
            return e.getAction() != MotionEvent.ACTION_CANCEL;
        });
        Button next = layout.findViewById(R.id.button);
        next.setText(Localizer.localize("Next"));
        next.setOnClickListener(v -> getRotationListener().onStepRequested(NavigationHelper.STEP_CROP));
        return layout;
    }

    private void placeLine() {
        SaveRequest req = getSaveRequest();
        // Float division keeps fractional rows when turning the stored level back into bitmap
        // rows.
        float[] point = {0, req.landscape.getManifest().getDefaultView().getHorizonLevel() / (float) req.sampleSize};
        photoView.getImageMatrix().mapPoints(point);
        // The mapped y is within the image view, so the view's top is added.
        line.setTranslationY(photoView.getTop() + point[1]);
    }

    @Override
    public void onResume() {
        super.onResume();
        getEditorCallback().setOrientation(layoutMode);
    }

    @Override
    public void onPause() {
        // The orientation is released before super.onPause, while the activity is still the
        // editor.
        getEditorCallback().setOrientation(Configuration.ORIENTATION_UNDEFINED);
        super.onPause();
    }
}
