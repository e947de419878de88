package yo.lib.gl.stage.landscape;

import core.lib.base.geom.ScenePoint;
import rs.lib.gl.geom.BoundsCalculator;
import scene.stage.Bounds;
import scene.stage.DisplayObject;

/**
 * The land picture of a view. Its display object is built for the key of its path; the view lays
 * it out by its size (from its origin to the far corner of what it holds, at scale 1).
 */
public class LandPart extends LandscapePart {
    private int myWidth = -1;
    private int myHeight = -1;
    private float myScale = 1;
    private int myX;
    private int myY;
    private int myFullHeight;

    public LandPart(String path) {
        super(path);
    }

    @Override
    protected DisplayObject doCreateDob() {
        DisplayObject dob = buildDobForKey(myPath);
        return dob != null ? dob : super.doCreateDob();
    }

    @Override
    protected void doAttach() {
        myDob.setScale(1);
        Bounds bounds = new Bounds();
        BoundsCalculator.instance.calculate(myDob, bounds);
        myWidth = bounds.isEmpty() ? -1 : Math.round(bounds.x + bounds.getWidth() - myDob.getX());
        myHeight = bounds.isEmpty() ? -1 : Math.round(bounds.y + bounds.getHeight() - myDob.getY());
        myDob.setScale(myScale);
    }

    /**
     * -1 while unknown.
     */
    public int getWidth() {
        return myWidth;
    }

    public int getHeight() {
        return myHeight;
    }

    /**
     * Land pixels from the top of the land to where the sky meets it: the view's horizon level.
     */
    public int getSkyHorizonLevel() {
        return (int) (getLandscapeView().getInfo().getManifest().getHorizonLevel() * getVectorScale());
    }

    public float getScale() {
        return myScale;
    }

    public void setScale(float value) {
        myScale = value;
        if (myDob != null) myDob.setScale(value);
    }

    public int getY() {
        return myY;
    }

    public void setX(int value) {
        myX = value;
        place();
    }

    public void setY(int value) {
        myY = value;
        place();
    }

    private void place() {
        setInitialLocation(myX, myY);
        if (myDob == null) return;
        myDob.setX(myX);
        myDob.setY(myY);
    }

    /**
     * Height of land and sky together, in pixels.
     */
    public void setFullHeight(int value) {
        myFullHeight = value;
    }

    public ScenePoint projectShiftAtDistance(float distance) {
        return getLandscapeView().projectShiftAtDistance(distance, myScale);
    }
}
