package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.util.Arrays;

import engine.core.model.data.NativeLandscapeIds;

/**
 * What is known of one landscape: its id (a native id, or the Uri of its landscape file), its
 * manifest once read, where a local copy is, and the user's transform per screen orientation.
 */
public class LandscapeInfo {
    private final String myId;
    private LandscapeManifest myManifest;
    private String myLocalPath;
    private boolean myIsNotified;
    private final LandscapeManifest.OrientationInfo[] myOrientationInfos = new LandscapeManifest.OrientationInfo[3];

    public LandscapeInfo(String id) {
        myId = id;
    }

    public static boolean isNative(String id) {
        return Arrays.asList(NativeLandscapeIds.ids).contains(id);
    }

    public String getId() {
        return myId;
    }

    public LandscapeManifest getManifest() {
        return myManifest;
    }

    public void setManifest(LandscapeManifest manifest) {
        myManifest = manifest;
    }

    public LandscapeViewInfo getDefaultView() {
        return new LandscapeViewInfo(this, myManifest.getDefaultView());
    }

    /**
     * Null when the manifest has no view with the id.
     */
    public LandscapeViewInfo findViewById(String id) {
        LandscapeViewManifest view = myManifest.findView(id);
        return view == null ? null : new LandscapeViewInfo(this, view);
    }

    public LandscapeManifest.OrientationInfo getOrientationInfo(int orientation) {
        if (myOrientationInfos[orientation] == null) {
            myOrientationInfos[orientation] = new LandscapeManifest.OrientationInfo();
        }
        return myOrientationInfos[orientation];
    }

    public Uri getUri() {
        return Uri.parse(myId);
    }

    public boolean isContentUri() {
        return myId.startsWith("content:");
    }

    public String getLocalPath() {
        return myLocalPath;
    }

    public void setLocalPath(String path) {
        myLocalPath = path;
    }

    public boolean isNotified() {
        return myIsNotified;
    }

    public void setNotified(boolean value) {
        myIsNotified = value;
    }

    /**
     * Marks the info changed; the collection's apply() tells its listeners.
     */
    public void apply() {
        LandscapeInfoCollection.geti().invalidate();
    }
}
