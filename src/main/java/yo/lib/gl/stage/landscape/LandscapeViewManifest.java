/*
 * Holds one view's settings and converts them to and from a JSON object. fromJson fills absent
 * keys with the same defaults the constructor sets (unset horizon, no rotation, sky wanted,
 * entrance mode 0), so a partial entry behaves like a fresh view.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONObject;

import core.lib.json.JsonUtil;

/**
 * Settings of one landscape view: horizon level (photo pixels, -1 when not set), photo rotation in
 * degrees, whether the sky shows above the horizon, and how the view enters (0: after a delay).
 */
public class LandscapeViewManifest {
    private final String myId;
    /**
     * -1 is the not-set marker that isHorizonLevelSet and resetHorizonLevel test against.
     */
    private int myHorizonLevel = -1;
    private int myRotation;
    private boolean myWantSky = true;
    private int myEntranceMode;

    public LandscapeViewManifest(String id) {
        myId = id;
    }

    public String getId() {
        return myId;
    }

    public int getHorizonLevel() {
        return myHorizonLevel;
    }

    public void setHorizonLevel(int value) {
        myHorizonLevel = value;
    }

    public boolean isHorizonLevelSet() {
        return myHorizonLevel != -1;
    }

    public void resetHorizonLevel() {
        myHorizonLevel = -1;
    }

    public void rotate(int degrees) {
        // Keeps the rotation within 0..359 for any turn of -360 or more; for example, 90 followed
        // by rotate(-180) gives (90 - 180 + 360) % 360 = 270.
        myRotation = (myRotation + degrees + 360) % 360;
    }

    public int getRotation() {
        return myRotation;
    }

    public boolean isWantSky() {
        return myWantSky;
    }

    public void setWantSky(boolean value) {
        myWantSky = value;
    }

    public int getEntranceMode() {
        return myEntranceMode;
    }

    static LandscapeViewManifest fromJson(JSONObject json) {
        // An entry without an id gets "default", the same id LandscapeManifest seeds.
        LandscapeViewManifest view = new LandscapeViewManifest(json.optString("id", "default"));
        view.myHorizonLevel = json.optInt("horizonLevel", -1);
        view.myRotation = json.optInt("rotation");
        view.myWantSky = json.optBoolean("wantSky", true);
        view.myEntranceMode = json.optInt("entranceMode");
        return view;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "id", myId);
        // Every field is written, including -1 for an unset horizon, which fromJson reads back as
        // unset.
        JsonUtil.put(json, "horizonLevel", myHorizonLevel);
        JsonUtil.put(json, "rotation", myRotation);
        JsonUtil.put(json, "wantSky", myWantSky);
        JsonUtil.put(json, "entranceMode", myEntranceMode);
        return json;
    }
}
