/*
 * The photo is drawn through one scale and one pan (the view position of the bitmap's top-left
 * corner). setup derives them from the orientation info, or from a default, whenever the photo,
 * info or view size changes. Touches then change them, and clamp after every change keeps the
 * photo covering the view. The getters turn view pixels into real photo pixels by dividing by
 * scale and multiplying by sampleSize. So setPhotoRotation must come before setPhoto, and
 * setRealPhotoSampleSize before the info is set.
 */
package yo.valdero.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import core.lib.math.UndisclosedSize;
import yo.lib.gl.stage.landscape.LandscapeManifest.OrientationInfo;

/**
 * The photo, turned by its rotation, that the user pans (one finger) and zooms (two fingers) so
 * that it covers the view. It tells, in real photo pixels (the bitmap's pixels times the sample
 * size), the pivot (the point at the middle of the view's bottom edge) and the undisclosed size
 * (the part in view), as the landscape view reads them; an orientation info sets them back.
 */
public class CropImageView extends View {
    private static final int SKY_COLOR = 0xFF64B5F6;

    public interface CropEventListener {
        void onCropStarted();

        void onCropEnded();
    }

    private final ScaleGestureDetector scaleDetector;
    private Bitmap photo;
    private int rotation;
    private int sampleSize = 1;
    private int orientation;
    private OrientationInfo info;
    private boolean cropEnabled = true;
    private boolean setupFinished;
    private boolean cropping;
    private CropEventListener listener;
    private float scale = 1;
    private float panX;
    private float panY;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Old scale, kept so the pan can be rescaled around the pinch focus.
                float s = scale;
                scale *= detector.getScaleFactor();
                // Clamped before the pan is computed, so the ratio below uses the scale actually
                // applied.
                clamp();
                // Keeps the photo point under the focus fixed. With scale 1→2, focus 100 and panX
                // 0, panX becomes 100 - 100·2 = -100, and photo x 100 is drawn at -100 + 100·2 =
                // 100 again.
                panX = detector.getFocusX() - (detector.getFocusX() - panX) * scale / s;
                panY = detector.getFocusY() - (detector.getFocusY() - panY) * scale / s;
                clamp();
                invalidate();
                return true;
            }
        });
    }

    public void setCropEnabled(boolean value) {
        cropEnabled = value;
    }

    public void setCropEventListener(CropEventListener listener) {
        this.listener = listener;
    }

    /**
     * Null: the photo covers the view, centred, its bottom at the view's bottom.
     */
    public void setLandscapeOrientationInfo(OrientationInfo info) {
        this.info = info;
        setup();
    }

    /**
     * Ends a pan or zoom under way.
     */
    public void stop() {
        if (!cropping) return;
        cropping = false;
        listener.onCropEnded();
    }

    public boolean isSetupFinished() {
        return setupFinished;
    }

    public PointF getPhotoPivot() {
        // With width 1000, panX -200, scale 0.5 and sampleSize 2, pivot x = (500 + 200) / 0.5 · 2
        // = 2800 real pixels.
        return new PointF((getWidth() / 2f - panX) / scale * sampleSize, (getHeight() - panY) / scale * sampleSize);
    }

    public UndisclosedSize getUndisclosedSize() {
        UndisclosedSize size = new UndisclosedSize();
        size.width = getWidth() / scale * sampleSize;
        size.height = getHeight() / scale * sampleSize;
        return size;
    }

    /**
     * View pixels per real photo pixel.
     */
    public float getPhotoScale() {
        return scale / sampleSize;
    }

    /**
     * Taken by the next setPhoto.
     */
    public void setPhotoRotation(int degrees) {
        rotation = degrees;
    }

    public void setPhoto(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        // The rotation is baked into the stored bitmap, so the width and height used everywhere
        // else are those of the turned photo.
        photo = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        setCurrentOrientation(orientation);
        setup();
    }

    /**
     * A new orientation starts from the default until its info is set.
     */
    public void setCurrentOrientation(int orientation) {
        // Only a real change of orientation drops the info; setting the same orientation keeps it.
        if (orientation != this.orientation) info = null;
        this.orientation = orientation;
    }

    public void setSkyColorBackground(boolean value) {
        setBackgroundColor(value ? SKY_COLOR : Color.BLACK);
    }

    public void setRealPhotoSampleSize(int sampleSize) {
        this.sampleSize = sampleSize;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setup();
    }

    private void setup() {
        if (photo == null || getWidth() == 0 || getHeight() == 0) return;
        // Zero lets clamp raise the scale to the smallest one that covers the view when no
        // undisclosed size is known.
        scale = 0;
        if (info != null && info.getUndisclosedSize() != null) {
            UndisclosedSize size = info.getUndisclosedSize();
            // The undisclosed size is in real pixels, so multiplying by sampleSize gives view
            // pixels per bitmap pixel. min picks the side that fits whole, and clamp may still
            // raise it.
            scale = Math.min(getWidth() / size.width, getHeight() / size.height) * sampleSize;
        }
        clamp();
        // Default placement: centred horizontally, the photo's bottom on the view's bottom.
        panX = (getWidth() - photo.getWidth() * scale) / 2;
        panY = getHeight() - photo.getHeight() * scale;
        if (info != null && info.getPivot() != null) {
            // Inverse of getPhotoPivot, so a saved pivot lands back at the middle of the bottom
            // edge.
            panX = getWidth() / 2f - info.getPivot().getX() / sampleSize * scale;
            panY = getHeight() - info.getPivot().getY() / sampleSize * scale;
        }
        clamp();
        setupFinished = true;
        invalidate();
    }

    /**
     * Keeps the photo covering the view.
     */
    private void clamp() {
        // Cover scale: a 1000x500 view over a 500x500 photo needs max(2, 1) = 2.
        scale = Math.max(scale, Math.max(getWidth() / (float) photo.getWidth(), getHeight() / (float) photo.getHeight()));
        // panX lies between width - photoWidth·scale (right edges aligned) and 0 (left edges
        // aligned), so no background shows.
        panX = Math.max(getWidth() - photo.getWidth() * scale, Math.min(0, panX));
        panY = Math.max(getHeight() - photo.getHeight() * scale, Math.min(0, panY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets touches pass on while cropping is off or before the first setup.
        if (!cropEnabled || !setupFinished) return false;
        // The detector sees every event, so it can follow pinches that start mid-gesture.
        scaleDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            cropping = true;
            listener.onCropStarted();
        } else if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            panX += event.getX() - lastX;
            panY += event.getY() - lastY;
            clamp();
            invalidate();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            stop();
        }
        // Stored on every event, including the down, so the first move pans from where the finger
        // touched.
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!setupFinished) return;
        canvas.save();
        // Translate then scale, so the bitmap's pixel (x, y) is drawn at (panX + x·scale, panY +
        // y·scale).
        canvas.translate(panX, panY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(photo, 0, 0, null);
        canvas.restore();
    }
}
