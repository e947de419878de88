package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import scene.stage.DisplayContainer;

/**
 * Specific Landscape part acts as the scope of the landscape.
 */
public class LandscapeRootPart extends LandscapePart {
/**
 * Creates instance.
 * @param landscape Instance of Landscape for which the part is created.
 */
	public LandscapeRootPart(Landscape landscape) {
		this.setLandscape(landscape);
		myDob = new DisplayContainer();
		landscape.addChild(myDob);
	}

	@Override
	public void attach() {
		// Marks itself started without calling doStart.
		myIsStarted = true;
		myIsAttached = true;
		attachChildren();
	}

	@Override
	public void detach() {
		myIsStarted = false;
		myIsAttached = false;
		detachChildren();
	}

	@Override
	public void dispose() {
		// Does not detach or leave a parent; it only disposes children and drops the landscape.
		while(myChildren.size() != 0) {
			myChildren.get(0).dispose();
		}
		myChildren = new ArrayList<LandscapePart>();
		this.setLandscape(null);
	}
	
}
