/*
 * Receives the grant results of a runtime permission request.
 */
package common.ui;

import androidx.annotation.NonNull;

public interface PermissionResultCallback {
    void onResult(@NonNull int[] grantResults);
}
