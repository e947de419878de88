package yo.host.ui.landscape.viewmodel.event;

import android.net.Uri;
import android.os.Bundle;

/**
 * An activity the screen must start; action is its request code.
 */
public class LandscapeCommand {
    public int action;
    public Uri uri;
    public Bundle extras;
}
