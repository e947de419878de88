package lib.core.sound;

import android.content.Context;
import android.media.SoundPool;

/**
 * The landscape's sounds (from the given asset folder), played through one SoundPool.
 */
public class SoundManager {
    private SoundPool myPool = new SoundPool.Builder().setMaxStreams(8).build();

    public SoundManager(Context context, String assetDir) {
    }

    public void dispose() {
        myPool.release();
        myPool = null;
    }
}
