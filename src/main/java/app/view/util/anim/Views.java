package app.view.util.anim;

import android.view.View;

public final class Views {
    private static final long FADE_MS = 300;

    private Views() {
    }

    /**
     * Fades the view out, then makes it invisible with its alpha restored.
     */
    public static void hide(View view) {
        view.animate().alpha(0).setDuration(FADE_MS).withEndAction(() -> {
            view.setVisibility(View.INVISIBLE);
            view.setAlpha(1);
        });
    }
}
