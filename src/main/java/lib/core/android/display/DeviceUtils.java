package lib.core.android.display;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Where the system navigation bar sits: 0 at the bottom (or none), 1 on the left, 2 on the right.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    public static int getSystemBarSide(Context context) {
        Display display = getDisplay(context);
        if (getSystemBarWidth(context) == 0) return 0;
        return display.getRotation() == Surface.ROTATION_270 ? 1 : 2;
    }

    /**
     * The display width the bar takes when it stands on a side, else 0.
     */
    public static int getSystemBarWidth(Context context) {
        Display display = getDisplay(context);
        Point real = new Point();
        Point size = new Point();
        display.getRealSize(real);
        display.getSize(size);
        return real.x - size.x;
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
