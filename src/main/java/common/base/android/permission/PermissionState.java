/*
 * A single permission check through ContextCompat; any result other than PERMISSION_GRANTED counts
 * as not held.
 */
package common.base.android.permission;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Whether the app holds a runtime permission.
 */
public final class PermissionState {
    private PermissionState() {
    }

    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
