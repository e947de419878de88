/*
 * Holds a landscape's JSON description in memory and converts it to and from a stream: readJson
 * builds a manifest from the file's keys, and saveJson writes the same keys back, so a manifest
 * that is read, edited through its setters and saved keeps its views and orientation data. The
 * views list is never empty, because the constructor seeds a "default" view and readJson replaces
 * it only when the file brings at least one view. Orientation data sits in a three-slot array
 * indexed by orientation number, and both JSON methods touch only slots 1 and 2.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import common.core.util.StreamUtils;
import core.lib.base.geom.ScenePoint;
import core.lib.json.JsonUtil;
import core.lib.math.UndisclosedSize;
import rs.lib.util.ObjectUtil;

/**
 * The landscape file's description (landscape.ywlj): name, type, views (the first is the default
 * one) and, per screen orientation (1 portrait, 2 landscape), the pivot and the area to keep in view.
 */
public class LandscapeManifest {
    /**
     * Indexed by orientation number; slot 0 is null because orientation 0 is never read or written
     * here.
     */
    private static final String[] ORIENTATION_KEYS = {null, "portrait", "landscape"};

    private String myName;
    private String myType;
    private final List<LandscapeViewManifest> myViews = new ArrayList<>();
    /**
     * Slots stay null until read from the file or set, and getOrientationInfo hands that null back
     * as is, unlike LandscapeInfo's array, which fills itself on first use.
     */
    private final OrientationInfo[] myOrientationInfos = new OrientationInfo[3];

    /**
     * Seeds one view so getDefaultView has an element even for a manifest built in code.
     */
    public LandscapeManifest() {
        myViews.add(new LandscapeViewManifest("default"));
    }

    public String getName() {
        return myName;
    }

    public void setName(String name) {
        myName = name;
    }

    public String getType() {
        return myType;
    }

    /**
     * The list always holds at least one view, so index 0 is always there.
     */
    public LandscapeViewManifest getDefaultView() {
        return myViews.get(0);
    }

    /**
     * Returns the first view with a matching id, so with duplicate ids the later views are never
     * found; returns null when none matches.
     */
    LandscapeViewManifest findView(String id) {
        for (LandscapeViewManifest view : myViews) {
            if (ObjectUtil.equal(view.getId(), id)) return view;
        }
        return null;
    }

    /**
     * Returns null for an orientation with no data; an index outside 0..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public OrientationInfo getOrientationInfo(int orientation) {
        return myOrientationInfos[orientation];
    }

    public void setOrientationInfo(int orientation, OrientationInfo info) {
        myOrientationInfos[orientation] = info;
    }

    /**
     * Drops the pivot and area for both orientations, so a following saveJson writes no
     * orientation data at all.
     */
    public void resetDisplayModeParams() {
        myOrientationInfos[1] = null;
        myOrientationInfos[2] = null;
    }

    /**
     * Leaves the stream open.
     */
    public void saveJson(OutputStream out) throws IOException {
        JSONObject json = new JSONObject();
        JsonUtil.put(json, "name", myName);
        JsonUtil.put(json, "type", myType);
        JSONArray views = new JSONArray();
        for (LandscapeViewManifest view : myViews) {
            views.put(view.toJson());
        }
        JsonUtil.put(json, "views", views);
        // Only orientations 1 and 2 have keys; null slots are skipped, so an absent orientation is
        // still absent on the next read.
        for (int i = 1; i < 3; i++) {
            OrientationInfo info = myOrientationInfos[i];
            if (info == null) continue;
            // Uses the same path that readJson looks up, so a saved orientation reads back into
            // the same slot.
            JSONObject node = JsonUtil.getObject(json, "orientations/" + ORIENTATION_KEYS[i], true);
            // Each pair is written only when set. readJson tests for pivotX and undisclosedWidth
            // alone, so each pair round-trips together; transform is never written.
            if (info.myPivot != null) {
                JsonUtil.put(node, "pivotX", info.myPivot.getX());
                JsonUtil.put(node, "pivotY", info.myPivot.getY());
            }
            if (info.myUndisclosedSize != null) {
                JsonUtil.put(node, "undisclosedWidth", info.myUndisclosedSize.width);
                JsonUtil.put(node, "undisclosedHeight", info.myUndisclosedSize.height);
            }
        }
        // The whole document goes out as UTF-8 in one write, and flush pushes it through while the
        // caller keeps the stream open.
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Reads the stream to its end and leaves it open.
     */
    public static LandscapeManifest readJson(InputStream in) throws IOException {
        JSONObject json;
        try {
            // Malformed JSON is rethrown as IOException, so callers handle a single exception type
            // for unreadable and invalid files; LandscapeInfoCollection, for example, turns it
            // into IllegalStateException.
            json = new JSONObject(new String(StreamUtils.readBytes(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        LandscapeManifest manifest = new LandscapeManifest();
        // With a null default, a missing name or type stays null.
        manifest.myName = json.optString("name", null);
        manifest.myType = json.optString("type", null);
        JSONArray views = json.optJSONArray("views");
        // A missing or empty views array keeps the seeded "default" view.
        if (views != null && views.length() != 0) {
            manifest.myViews.clear();
            for (int i = 0; i < views.length(); i++) {
                manifest.myViews.add(LandscapeViewManifest.fromJson(views.optJSONObject(i)));
            }
        }
        for (int i = 1; i < 3; i++) {
            JSONObject node = JsonUtil.getObject(json, "orientations/" + ORIENTATION_KEYS[i]);
            if (node == null) continue;
            OrientationInfo info = new OrientationInfo();
            // Only pivotX decides whether a pivot exists; if pivotY is then missing, optDouble
            // gives NaN for the y coordinate.
            if (node.has("pivotX")) {
                info.myPivot = new ScenePoint((float) node.optDouble("pivotX"), (float) node.optDouble("pivotY"));
            }
            if (node.has("undisclosedWidth")) {
                info.myUndisclosedSize = new UndisclosedSize();
                info.myUndisclosedSize.width = (float) node.optDouble("undisclosedWidth");
                info.myUndisclosedSize.height = (float) node.optDouble("undisclosedHeight");
            }
            // An orientation object that exists but is empty still yields a non-null info with no
            // pivot and no size.
            manifest.myOrientationInfos[i] = info;
        }
        return manifest;
    }

    /**
     * For one screen orientation: the point of the photo to centre on, the size of the area that
     * must stay in view, and the user's transform when there is one.
     */
    public static class OrientationInfo {
        private ScenePoint myPivot;
        private UndisclosedSize myUndisclosedSize;
        /**
         * Not read or written by the JSON methods, not carried over by copy(), and ignored by
         * equals and hashCode.
         */
        public LandscapeTransform transform;

        public ScenePoint getPivot() {
            return myPivot;
        }

        public void setPivot(ScenePoint pivot) {
            myPivot = pivot;
        }

        public UndisclosedSize getUndisclosedSize() {
            return myUndisclosedSize;
        }

        public void setUndisclosedSize(UndisclosedSize size) {
            myUndisclosedSize = size;
        }

        /**
         * Builds fresh pivot and size objects, so edits to the copy never reach this info;
         * transform stays null in the copy.
         */
        public OrientationInfo copy() {
            OrientationInfo info = new OrientationInfo();
            if (myPivot != null) info.myPivot = new ScenePoint(myPivot.getX(), myPivot.getY());
            if (myUndisclosedSize != null) {
                info.myUndisclosedSize = new UndisclosedSize();
                info.myUndisclosedSize.width = myUndisclosedSize.width;
                info.myUndisclosedSize.height = myUndisclosedSize.height;
            }
            return info;
        }

        /**
         * Two infos are equal when their describe() strings match; for example, pivot (10.0, 20.0)
         * with no size gives "10.0,20.0/-".
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof OrientationInfo)) return false;
            OrientationInfo i = (OrientationInfo) o;
            return ObjectUtil.equal(describe(), i.describe());
        }

        @Override
        public int hashCode() {
            // Hashes the same string that equals compares, so the two stay consistent.
            return describe().hashCode();
        }

        private String describe() {
            return (myPivot == null ? "-" : myPivot.getX() + "," + myPivot.getY()) + "/"
                + (myUndisclosedSize == null ? "-" : myUndisclosedSize.width + "x" + myUndisclosedSize.height);
        }
    }
}
