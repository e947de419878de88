package yo.host.ui.landscape.viewmodel.event;

import common.ui.PermissionResultCallback;

/**
 * A runtime permission the screen must ask for; the callback gets the answer.
 */
public class PermissionRequest {
    public PermissionResultCallback callback;
    public String permission;
    public int requestCode;
    public String message;
}
