package app.ui.valdero.navigation;

/**
 * Moves the photo editor between its steps, in their order: sky eraser, horizon level, pan and
 * crop, then the save.
 */
public class NavigationHelper {
    public static final int STEP_ERASER = 8;
    public static final int STEP_LEVEL = 10;
    public static final int STEP_CROP = 11;
    public static final int STEP_SAVE = 12;

    public interface Navigator {
        void navigate(int step, boolean addToBackStack);
    }

    public static void openEditor(Navigator navigator, boolean addToBackStack) {
        navigator.navigate(STEP_ERASER, addToBackStack);
    }

    /**
     * To the sky eraser, else to pan and crop, else straight to the save.
     */
    public static void navigate(Navigator navigator, boolean eraseSky, boolean panAndCrop, boolean addToBackStack) {
        navigator.navigate(eraseSky ? STEP_ERASER : panAndCrop ? STEP_CROP : STEP_SAVE, addToBackStack);
    }
}
