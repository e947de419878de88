/*
 * Keeps a tree of landscape parts in step through a fixed lifecycle, and binds each part to a
 * display object on the stage. The order is init, then start, then attach, and later detach and
 * dispose, and each step passes down to the children. On attach, a part either finds its display
 * object by path in the parent's content container or creates one. It then records the object's
 * position as the initial location and shifts it later by a parallax offset taken from the land.
 * The landscape, the view and the parallax distance can be inherited from ancestors, and the part
 * caches them after the first lookup.
 */
package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import lib.core.Logger;
import lib.core.engine.Debug;
import scene.stage.DisplayContainer;
import scene.stage.DisplayObject;
import core.lib.base.geom.ScenePoint;
import scene.stage.Stage;
import app.lib.runtime.task.TaskGroup;
import task.core.Task;
import ui.event.Signal;
import lib.core.input.InputContainer;
import lib.core.sound.SoundManager;
import rs.lib.gl.util.DisplayUtils;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LandscapePart {
	/**
	 * When the anchor equals this value, a created display object is inserted at index 0 of the
	 * parent container instead of being appended.
	 */
	public static final String ANCHOR_FIRST = "#first";

	/**
	 * Name given to an existing display object once doAttachDob has wrapped it in a new container.
	 */
	public static final String WRAPPED_CONTENT_NAME = "content";

	/**
	 * Dispatched with null during detach, after the children are detached and before doDetach
	 * runs.
	 */
	public Signal onDetach = new Signal<>();

	public String name;

	/**
	 * Initial horizontal position in vector units, applied to a created sprite scaled by the vector scale.
	 */
	public float vectorX = Float.NaN;

	/**
	 * Vertical equivalent of vectorX.
	 */
	public float vectorY = Float.NaN;

	/**
	 * When true and the display object found by path is not a container, doAttachDob wraps it in a
	 * new DisplayContainer at the same index and position.
	 */
	public boolean wantContainer = false;

	protected Landscape myLandscape;

	public YoStageModel stageModel;

	/**
	 * Slash-separated path resolved from the parent's content container; the last segment is the
	 * child name. When null, no display object is bound and hideStageDob does nothing.
	 */
	protected String myPath;

	/**
	 * Name of the sibling at whose index a created display object is inserted; null appends it.
	 */
	private String myAnchor;

	protected ArrayList<LandscapePart> myChildren;

	protected LandscapeView myView;

	/**
	 * pseudoZ divided by pixels per meter; for example, 500 with 50 pixels per meter gives 10, and
	 * doAttachDob multiplies it back into dob.pseudoZ.
	 */
	protected float myDistance = Float.NaN;

	/**
	 * Converted to distance at initialization.
	 */
	private float myPseudoZ = Float.NaN;

	/**
	 * Set by doAttachDob and cleared by detachDob, so it is non-null only while the display object
	 * is bound.
	 */
	protected DisplayObject	myDob;

	protected DisplayContainer myContentContainer;

	/**
	 * Holds only an object made by doCreateDob; doDetachDob removes only this one from the stage,
	 * so found objects stay in place.
	 */
	protected DisplayObject myCreatedDob;

	protected LandscapePart myParent;

	protected boolean myIsInitiallized = false;

	protected boolean myIsStarted = false;

	protected boolean myIsAttached = false;

	private boolean myIsVisible = true;

	/**
	 * Stores if content is missing or has no children.
	 */
	private boolean myIsEmpty;

	protected boolean myIsDisposed = false;

	/**
	 * Tells if part should be automatically used as content container.
	 */
	protected boolean myIsAutoContentContainer = true;

	/**
	 * Height of the display object at attach time; it is the base for the vertical stretch in
	 * doReflectParallax.
	 */
	private float myInitialHeight = 0;

	/**
	 * NaN means the distance is inherited from the nearest ancestor that has one.
	 */
	protected float myParallaxDistance = Float.NaN;

	/**
	 * When set, replaces the inherited distance for the vertical shift only.
	 */
	protected float myYParallaxDistance = Float.NaN;

	protected float myNearParallaxDistance = Float.NaN;

	/**
	 * Cached result of isParallaxSetInDescendant, trusted once the flag below is true.
	 */
	private boolean myIsParallaxSetInDescendant = false;
	
	private boolean myIsParallaxSetInDescendantValid =  false;

	/**
	 * Cached result of requestDobParallaxDistance, cleared by deepResetDobParallaxDistance.
	 */
	private float myDobParallaxDistance = Float.NaN;
	
	private boolean myIsDobParallaxDistanceValid = false; 

	/**
	 * Cleared when the task finishes, so finished tasks drop out of requestCompositePreloadTask.
	 */
	protected Task myPreloadTask;

	/**
	 * Node location which part uses to layout sprite, particles etc. It can differ from actual sprite location.
	 */
	protected ScenePoint myInitialLocation;

	/**
	 * Constructors without a landscape defer init until the part is added to an initialised parent
	 * or init() is called.
	 */
	public LandscapePart() {
		this(null);
	}

	public LandscapePart(String path) {
		this(path, null);
	}

	public LandscapePart(String path, String anchor) {
		this(null, path, anchor);
	}

	public LandscapePart(Landscape landscape, String path) {
		this(landscape, path, null);
	}

	/**
	 * With a landscape given, the part initialises at once, before it has any parent.
	 */
	public LandscapePart(Landscape landscape, String path, String anchor) {
		myLandscape = landscape;
		myPath = path;
		myAnchor = anchor;
		myChildren = new ArrayList<LandscapePart>();
		if (landscape != null) {
			init(landscape);
		}
	}

	/**
	 * Order matters: doInit runs first, then the pseudoZ conversion, which needs the view
	 * (possibly inherited), then the children's init, then preload task creation. A second call
	 * only logs an error and runs everything again.
	 */
	private void init(Landscape landscape) {
		if (landscape == null) {
			throw new IllegalStateException("landscape is null");
		}
		if (myIsInitiallized) {
			Logger.error("init" + "() called for the second time");
		}
		myIsInitiallized = true;

		myLandscape = landscape;
		stageModel = myLandscape.getStageModel();
		if (stageModel == null) {
			throw new IllegalStateException("stageModel is null");
		}

		doInit();

		// A pseudoZ set before init was stored raw; for example, 300 with 30 pixels per meter
		// becomes distance 10.
		if (!Float.isNaN(myPseudoZ)) {
			setDistance(myPseudoZ / getLandscapeView().getPixelsPerMeter());
		}

		int count = myChildren.size();
		for (int i = 0; i < count; i++) {
			LandscapePart part = myChildren.get(i);
			if (!part.myIsInitiallized) {
				// The child finds its landscape through myParent, so it needs no landscape of its
				// own.
				part.init();
			}
		}
		myPreloadTask = doCreatePreloadTask();
		if (myPreloadTask != null) {
			if (!myPreloadTask.hasName()) {
				myPreloadTask.setName("LandscapePart.preloadTask, path=" + myPath);
			}
			// Drops the finished task so that composite preloading stops including it.
			myPreloadTask.getOnFinishSignal().addOnce(event -> myPreloadTask = null);
		}
	}

	public void add(LandscapePart child) {
		add(-1, child);
	}

	/**
	 * Index -1 appends. The child is first removed from its old parent, which detaches it, then
	 * brought to this part's state in order: init, start, attach (an invisible child stays
	 * detached).
	 */
	public void add(int index, LandscapePart child) {
		// Removing from the old parent detaches the child first, so the state checks below start
		// from detached.
		LandscapePart parent = child.myParent;
		if (parent != null) {
			parent.remove(child);
		}

		if (index != -1) {
			myChildren.add(index, child);
		} else {
			myChildren.add(child);
		}
		child.myParent = this;

		if (myIsInitiallized && !child.myIsInitiallized) {
			child.init();
		}

		if (myIsStarted && !child.myIsStarted) {
			child.start();
		}

		// An invisible child stays detached until setVisible(true).
		if (isAttached() && !child.isAttached() && child.isVisible()) {
			child.attach();
		}

	}

	/**
	 * Does nothing for a part that is not this part's child; an attached child is detached, not
	 * disposed.
	 */
	public void remove(LandscapePart child) {
		if (child.myParent != this) {
			return;
		}

		if (child.isAttached()) {
			child.detach();
		}

		int index = myChildren.indexOf(child);
		if (index != -1) {
			myChildren.remove(index);
		} else {
			Logger.error("LandscapePart.remove(), child not found in parent array.");
		}
		child.myParent = null;
	}

	/**
	 * Teardown order: detach the subtree, dispose the children, run the subclass hook, leave the
	 * parent, then drop the landscape and stage model references.
	 */
	public void dispose() {

		if (myIsAttached) {
			detach();
		}

		removeAll();
		doDispose();

		if (myParent != null) {
			myParent.remove(this);
			myParent = null;
		}

		stageModel = null;
		myLandscape = null;
		myIsDisposed = true;
	}

	/**
	 * Returns true if this object is disposed.
	 */
	public boolean isDisposed() {
		return myIsDisposed;
	}


	/**
	 * Each child's dispose removes it from myChildren through remove, so the loop advances. The
	 * limit stops the loop with an error after 1001 rounds if a dispose leaves its child in the
	 * list.
	 */
	public void removeAll() {
		int limit = 1000;
		while (myChildren.size() != 0) {
			myChildren.get(0).dispose();
			limit--;
			if (limit < 0) {
				Logger.error("infinite loop in LandscapePart");
				break;
			}
		}
		myChildren = new ArrayList<LandscapePart>();
	}

	public LandscapePart getParent() {
		return myParent;
	}

	/**
	 * Takes the value from the ancestors on first use and keeps it once it is non-null.
	 */
	public Landscape getLandscape() {
		if (myLandscape == null && myParent != null) {
			myLandscape = myParent.getLandscape();
		}
		return myLandscape;
	}

	public LandscapeView getLandscapeView() {
		if (myView == null && myParent != null) {
			myView = myParent.getLandscapeView();
		}
		return myView;
	}

	/**
	 * Each of these accessors needs a reachable landscape; with none, the call throws a
	 * NullPointerException.
	 */
	public SoundManager getSoundManager() {
		return getLandscape().getStageModel().soundManager;
	}

	public Stage getStage() {
		return getLandscape().getStage();
	}

	public YoStageModel getStageModel() {
		return getLandscape().getStageModel();
	}

	public YoStage getYoStage() {
		return getLandscape().getYoStage();
	}
	

	public void init() {
		init(getLandscape());
	}

	/**
	 * Requires a parent. Starts itself, attaches itself only when it is visible and the parent is
	 * attached and has a content container, then starts children. doAfterAttach runs last, if it
	 * attached, so subclasses see started children.
	 */
	void start() {
		// Needs a non-null parent. A repeated call logs an error and returns without touching the
		// children.
		if (myIsStarted) {
			Logger.error("LandscapePart.start(), second time call");
			return;
		}

		startShallow();

		// A part whose parent has no content container starts but stays detached.
		if (myParent.isAttached() && myParent.getContentContainer() != null) {
			if (myIsVisible) {
				doContentAttach();
				attachShallow();
			} else {
				// in case if a part set invisible before attached
				hideStageDob();
			}
		}

		int count = myChildren.size();
		for (int i = 0; i < count; i++) {
			LandscapePart part = myChildren.get(i);
			if (!part.isStarted()) {
				part.start();
			}
		}

		if (myIsAttached) {
			doAfterAttach();
		}

	}

	private void startShallow() {
		if (myIsStarted) {
			Logger.error("LandscapePart.startShallow(), second time call");
			return;
		}
		doStart();
		myIsStarted = true;
	}

	/**
	 * Only attaches itself, not its children.
	 */
	private void attachShallow() {
		// The flag is set before attachDob and doAttach run, so both see the part as attached.
		if (myIsAttached) {
			Logger.error("LandscapePart.attachShallow(), second call");
			return;
		}
		myIsAttached = true;
		attachDob();
		doAttach();
	}

	/**
	 * A part that has not started is started shallowly here, so setVisible(true) can attach a part
	 * whose start was skipped. Children attach only in auto content container mode and only when a
	 * container exists; doAfterAttach runs after them.
	 */
	void attach() {
		if (!myIsStarted) {
			startShallow();
		}

		if (myIsAttached) {
			Logger.error("LandscapePart.attach(), second call");
			return;
		}
		
		attachShallow();

		if (getContentContainer() != null && myIsAutoContentContainer) {
			doContentAttach();
			attachChildren();
		}

		doAfterAttach();
	}

	/**
	 * Visible children attach; invisible ones get their stage object hidden instead of staying on
	 * screen.
	 */
	protected final void attachChildren() {
		int childrenCount = myChildren.size();
		for (int i = 0; i < childrenCount; i++) {
			LandscapePart child = myChildren.get(i);
			if (child.isVisible()) {
				if (!child.isAttached()) {
					child.attach();
				}
			} else {
				child.hideStageDob();
			}
		}
	}

	/**
	 * Only attached parts run the hook; every child is visited but returns early when it is
	 * detached.
	 */
	void stageModelChange(YoStageModelDelta delta) {
		if (!myIsAttached) {
			return;
		}

		doStageModelChange(delta);

		for (int i = 0; i < myChildren.size(); i++) {
			LandscapePart child = myChildren.get(i);
			child.stageModelChange(delta);
		}

	}

	/**
	 * Mirrors attach in reverse: children first, then the signal, the hook and finally the display
	 * object.
	 */
	void detach() {
		if (!myIsAttached) {
			Logger.error("LandscapePart.detach(), part instanceof not attached");
			return;
		}

		myIsAttached = false;

		detachChildren();

		onDetach.dispatch(null);

		doDetach();

		if (myDob != null) {
			detachDob();
		}
	}

	/**
	 * Works on a copy, so changes to myChildren made during a child's detach do not upset the
	 * loop. A null entry throws only in debug mode and is otherwise skipped.
	 */
	protected final void detachChildren() {
		int numChildren = myChildren.size();
		ArrayList<LandscapePart> children = new ArrayList<LandscapePart>(numChildren);
		for (int i = 0; i < numChildren; i++) {
			LandscapePart child = myChildren.get(i);
			if (child == null) {
				if (Debug.enabled) {
					throw new RuntimeException("child is null, this=" + this);
				}
			} else {
				children.add(child);
			}
		}
		for (int i = 0; i < children.size(); i++) {
			LandscapePart child = children.get(i);
			if (child.isAttached()) {
				child.detach();
			}
		}
	}

	/**
	 * Unlike direct dob 'visible' property, reflects current visibility state of the part
	 * and is used to make separate control of the part/dob visibilities from outside.
	 */
	public void setVisible(boolean b) {
		// Needs a non-null parent when it becomes visible. Hiding detaches the subtree and also
		// hides the stage object found by path.
		if (myIsVisible == b) {
			return;
		}
		myIsVisible = b;
		
		if (b) {

			if (myParent.isAttached()) {
				attach();
			}
		} else {
			if (isAttached()) {
				detach();
				hideStageDob();
			}
		}
	}

	/**
	 * Looks the object up by path instead of using myDob, so it also works for a part that has no
	 * bound display object.
	 */
	private void hideStageDob() {
		if (myPath == null) {
			return;
		}
		DisplayObject dob = DisplayUtils.INSTANCE.find(myParent.getContentContainer(), myPath);
		if (dob != null) {
			dob.setVisible(false);
		}
	}

	/**
	 * Unlike DisplayObject, returns true even if part parents still not attached.
	 */
	public boolean isVisible() {
		return myIsVisible;
	}

	public void setDistance(float value) {
		if (myDistance == value) {
			return;
		}
		myDistance = value;
	}

	public float getDistance() {
		return myDistance;
	}

	/**
	 * The check is on the own landscape field, so the value is stored raw until init runs. With
	 * NaN pixels per meter an error is logged and the distance stays unchanged.
	 */
	public void setPseudoZ(float value) {
		if (myLandscape == null) {
			myPseudoZ = value;
			return;
		}
		float pixelsPerMeter = getLandscapeView().getPixelsPerMeter();
		if (Float.isNaN(pixelsPerMeter)) {
			Logger.error("LandscapePart.set-pseudoZ(), pixelsPerMeter is null, path=" + myPath);
			return;
		}
		setDistance(value / pixelsPerMeter);
	}

	public float getVectorScale() {
		return getLandscapeView().getVectorScale();
	}

	/**
	 * Attaches sprite unless it is already attached.
	 */
	protected void attachDob() {
		if (myDob != null) {
			Logger.error("LandscapePart.attachDob(), sprite instanceof already attached");
			return;
		}
		doAttachDob();
	}

	/**
	 * Lays out this part and its attached visible children.
	 */
	public void layout() {
		// A part that has not started is skipped along with its whole subtree; detached or
		// invisible children are not laid out.
		if (!myIsStarted) return;
		
		doLayout();

		int count = myChildren.size();
		for (int i = 0; i < count; i++) {
			LandscapePart child = myChildren.get(i);
			if (child.isAttached() && child.isVisible()) {
				child.layout();
			}
		}

	}

	/**
	 * After the subclass hook, a found object is moved back to its initial location, undoing
	 * parallax shifts, so a later attach records the same coordinates.
	 */
	private void detachDob() {
		if (myDob == null) {
			Logger.error("LandscapePart.detachDob(), sprite is not attached");
			return;
		}
		doDetachDob();

		if (myInitialLocation != null) {
			myDob.setX(myInitialLocation.getX());
			myDob.setY(myInitialLocation.getY());
		}

		myDob = null;

	}

	public boolean isAttached() {
		return myIsAttached;
	}

	public boolean isStarted() {
		return myIsStarted;
	}

	public void setInitialLocation(float x, float y) {
		if (myInitialLocation == null) {
			myInitialLocation = new ScenePoint(x, y);
		} else {
			myInitialLocation.setX(x);
			myInitialLocation.setY(y);
		}
	}

	protected void setLandscape(Landscape landscape) {
		myLandscape = landscape;
	}

	protected void setDistanceColorTransform(DisplayObject ob, float pseudoZ) {
		if (ob == null) {
			Logger.warn("ob is null");
			return;
		}
		setDistanceColorTransform(ob, pseudoZ, "ground");
	}

	/**
	 * Fills the object's color transform array from the stage model for this pseudoZ and category,
	 * then applies it.
	 */
	protected void setDistanceColorTransform(DisplayObject dob, float pseudoZ, String category) {
		float[] ct = dob.requestColorTransform();
		stageModel.findColorTransform(ct, pseudoZ, category);
		dob.applyColorTransform();
	}

	@Override
	public String toString() {
		// For example, a part with name "tree" gives "LandscapePart.tree", using the runtime class
		// name.
		String s = super.getClass().getSimpleName();
		if (name != null) {
			s += "." + name;
		}
		return s;
	}

	/**
	 * This part always gets doPlay; only attached children recurse.
	 */
	public void setPlay(boolean b) {
		doPlay(b);
		int numChildren = myChildren.size();
		for (int i = 0; i < numChildren; i++) {
			LandscapePart child = myChildren.get(i);
			if (child.isAttached()) {
				child.setPlay(b);
			}
		}
	}

	public boolean isPlay() {
		return getLandscape().isPlay();
	}

	protected void doPlay(boolean b){}

	/**
	 * Sets parallax distance of this part and resets cached sprite parallax distances in the branch.
	 */
	public void setParallaxDistance(float distance) {
		if (myParallaxDistance == distance) {
			return;
		}
		myParallaxDistance = distance;
		// Descendants that inherit this distance hold stale cached values, so they are reset too.
		deepResetDobParallaxDistance(this);
	}

	/**
	 * Sets parallax distance for near objects in this part
	 */
	public void setNearParallaxDistance(float distance) {
		if (myNearParallaxDistance == distance) return;
		myNearParallaxDistance = distance;
	}

	/**
	 * Resets cached sprite parallax distance of the part and of descendants which inherit it.
	 */
	private static void deepResetDobParallaxDistance(LandscapePart part) {
		part.myDobParallaxDistance = Float.NaN;
		part.myIsDobParallaxDistanceValid = false;
		ArrayList<LandscapePart> children = part.myChildren;
		int n = children.size();
		for (int i = 0; i < n; i++) {
			LandscapePart child = children.get(i);
			if (Float.isNaN(child.myParallaxDistance)) {
				deepResetDobParallaxDistance(child);
			}
		}
	}
	
	/**
	 * Checks the children depth-first and stops at the first one with its own distance or with one
	 * below it.
	 */
	public boolean isParallaxSetInDescendant(){
		if(myIsParallaxSetInDescendantValid){
			return myIsParallaxSetInDescendant;
		}
		boolean r = false;
		int n = myChildren.size();
		for(int i = 0; i < n; i++){
			LandscapePart child = myChildren.get(i);
			if(!Float.isNaN(child.myParallaxDistance)
			|| child.isParallaxSetInDescendant()){
				r = true;
				break;
			}
		}
		myIsParallaxSetInDescendant = r;
		myIsParallaxSetInDescendantValid = true;
		
		return r;
	}

	/**
	 * Reflect this node parallax movement.
	 */
	public void reflectParallax() {
		doReflectParallax();
	}

	/**
	 * Returns parallax distance of this part or of its closest ancestor which has one.
	 * The result is cached.
	 */
	protected float requestDobParallaxDistance() {
		// Walks up until a non-NaN distance or the root part is reached. For example, if self and
		// parent are NaN and the grandparent is 20, the result is 20. The root itself returns NaN
		// without caching. The walk relies on the part being below the root.
		if(myIsDobParallaxDistanceValid){
			return myDobParallaxDistance;
		}
		LandscapePart scopePart = myLandscape.getRootPart();

		if (this == scopePart) {
			return Float.NaN;
		}

		float d = myParallaxDistance;
		LandscapePart part = this;
		
		while(Float.isNaN(d)){
			if(part == scopePart) break;
			part = part.myParent;
			d = part.myParallaxDistance;
		}
		myDobParallaxDistance = d;
		myIsDobParallaxDistanceValid = true;

		return d;
	}

	/**
	 * X uses the inherited distance; Y uses myYParallaxDistance when set. The near distance
	 * stretches Y: with height 100, shiftY -5 and near shiftY -15, the scale is (-15+5+100)/100 =
	 * 0.9. Without an initial location the shift becomes the position itself.
	 */
	protected void doReflectParallax() {

		DisplayObject dob = getDob();
		if (dob == null) {
			return;
		}
		float parallaxDistance = requestDobParallaxDistance();
		
		LandPart land = getLandscapeView().getLand();
		
		ScenePoint shift = land.projectShiftAtDistance(parallaxDistance);

		if (myInitialLocation != null) {
			dob.setX(myInitialLocation.getX() + shift.getX());
			
			if(!Float.isNaN(myYParallaxDistance)){
				shift = land.projectShiftAtDistance(myYParallaxDistance);
			}
			
			dob.setY(myInitialLocation.getY() + shift.getY());
			float shiftY = shift.getY();
			
			if(!Float.isNaN(myNearParallaxDistance)){
				float shiftY2 = land.projectShiftAtDistance(myNearParallaxDistance).getY();
				dob.setScaleY((shiftY2 - shiftY + myInitialHeight) / myInitialHeight);
			}
			
		} else {
			dob.setX(shift.getX());
			dob.setY(shift.getY());
		}

	}

	public float getParallaxDistance() {
		return myParallaxDistance;
	}

	/**
	 * If {@code myContentContainer} value is null and auto-container mode set to true,
	 * method will try to find the closest container, even out of its subtree.
	 */
	public DisplayContainer getContentContainer() {
		// Outside auto mode, returns only the own container, possibly null. In auto mode it falls
		// back to the own display object and then to the parent's result. A non-container result
		// yields null.
		if (!myIsAutoContentContainer) {
			return myContentContainer;
		}

		DisplayObject result = myContentContainer != null ? myContentContainer : myDob;

		if (result == null) {
			result = myParent.getContentContainer();
		}

		if (result instanceof DisplayContainer) {
			return (DisplayContainer)result;
		}
		return null;
	}

	/**
	 * Replacing a container detaches the children from the old one first; they attach to the new
	 * one only while this part is attached.
	 */
	public void setContentContainer(DisplayContainer value) {
		if (myContentContainer == value) {
			return;
		}

		if (myContentContainer != null) {
			detachChildren();
			doContentDetach();
		}

		myContentContainer = value;
		if (value != null && myIsAttached) {
			doContentAttach();
			attachChildren();
		}

	}

	public DisplayObject getDob() {
		return myDob;
	}

	/**
	 * Passes the request up the tree; the topmost part returns null unless a subclass overrides
	 * this.
	 */
	public DisplayObject buildDobForKey(String key) {
		if (myParent == null) {
			return null;
		}
		return myParent.buildDobForKey(key);
	}

	/**
	 * Tells if this part has no stage displayObject or its container has no children.
	 */
	public boolean isEmpty() {
		return myIsEmpty;
	}
	
	/**
	 * Visits depth-first, this part first, and stops at the first handler that returns true.
	 */
	public boolean specialEvent(String name) {
		if (doSpecialEvent(name)) {
			return true;
		}
		int n = myChildren.size();
		for (int i = 0; i < n; i++) {
			boolean isHandled = myChildren.get(i).specialEvent(name);
			if (isHandled) {
				return true;
			}
		}
		return false;
	}

	protected boolean doSpecialEvent(String name){
		return false;
	}

	/**
	 * With no child tasks, returns the own task, possibly null. Otherwise returns a group holding
	 * the own task first and then every non-null child result. For example, a part with no task
	 * and one child task gets a group holding only that task.
	 */
	public Task requestCompositePreloadTask(){
		Task r = myPreloadTask;
		
		TaskGroup compositeTask = null;
		int n = myChildren.size();
		for(int i = 0; i < n; i++){
			Task t = myChildren.get(i).requestCompositePreloadTask();
			if(t != null){
				if(compositeTask == null){
					compositeTask = new TaskGroup();
					compositeTask.setName("LandscapePart.requestCompositePreloadTask(), c, LandscapePart=" + this);
					if(r != null){
						compositeTask.add(r);
					}
					r = compositeTask;
				}
				compositeTask.add(t);
			}
		}
		
		return r;
	}

	protected Task doCreatePreloadTask(){
		return null;
	}
	
	/**
	 * For path "a/b", "a" is found from the parent's content container and "b" is looked up among
	 * its children. A bare name is looked up directly.
	 */
	protected void doAttachDob() {

		if (myPath == null) {
			return;
		}
		
		String name;
		DisplayContainer parent = myParent.getContentContainer();
		DisplayObject dob;

		int slashIndex = myPath.lastIndexOf("/");
		if (slashIndex != -1) {
			name = myPath.substring(slashIndex+1);
			String subPath = myPath.substring(0, slashIndex);
			DisplayObject subParent = DisplayUtils.INSTANCE.find(parent, subPath);

			if (!(subParent instanceof DisplayContainer)) {
				Logger.error("LandscapePart.doAttachDob(), parent instanceof not container");
				return;
			}
			parent = (DisplayContainer)subParent;
			dob = parent.getChildByName(name);
		} else {
			name = myPath;
			dob = parent.getChildByName(name);
		}

		// True when nothing was found; in that case a new object is created below.
		myIsEmpty = dob == null;

		float pixelsPerMeter = getLandscapeView().getPixelsPerMeter();

		if (!myIsEmpty) {
			boolean isContainer = dob instanceof DisplayContainer;
			if (!isContainer && wantContainer) {
				DisplayContainer container = new DisplayContainer();
				container.setX(dob.getX());
				container.setY(dob.getY());
				container.name = dob.name;
				if (isContainer) {
					container.setInteractive(((DisplayContainer)dob).isInteractive());
				}
	
				// The wrapper takes the original object's index, and the original moves inside it
				// at 0,0.
				int index = parent.getChildren().indexOf(dob);
				dob.setX(0);
				dob.setY(0);
				dob.name = WRAPPED_CONTENT_NAME;
				container.addChild(dob);
				parent.addChildAt(container, index);
				dob = container;
			}
			
			// An input container never counts as empty, even with no children.
			myIsEmpty = dob instanceof DisplayContainer && !(dob instanceof InputContainer)
				&& ((DisplayContainer)dob).getChildren().size() == 0;
	
			// Undoes a hide made by hideStageDob while the part was invisible.
			dob.setVisible(true);
	
			if (!Float.isNaN(myDistance)) {
				dob.pseudoZ = myDistance * pixelsPerMeter;
			}

			myDob = dob;
		} else {
			DisplayObject container = doCreateDob();

			if(!Float.isNaN(myDistance)) {
				container.pseudoZ = myDistance * pixelsPerMeter;
			}
			myCreatedDob = container;
			dob = container;

			myDob = dob;

			if(!Float.isNaN(myDistance)) {
				dob.pseudoZ = myDistance * pixelsPerMeter;
			}

			// For example, vectorX 10 with vector scale 2 places the object at x 20.
			float scale = getVectorScale();
			if(!Float.isNaN(vectorX)){
				dob.setX(vectorX * scale);
			}
			if(!Float.isNaN(vectorY)){
				dob.setY(vectorY * scale);
			}

			dob.name = name;
			if (myAnchor == null) {
				parent.addChild(dob);
			} else if (ANCHOR_FIRST.equals(myAnchor)) {
				parent.addChildAt(dob, 0);
			} else {
				// Inserting at the anchor's index places the object in front of the anchor. If the
				// anchor is missing, the index size - 1 puts it before the last child.
				DisplayObject anchor = parent.getChildByName(myAnchor);
				int anchorIndex;
				if (anchor == null) {
					Logger.error("LandscapePart.doAttachDob(), anchor not found, myPath=" + myPath + ", myAnchor=" + myAnchor);
					anchorIndex = parent.getChildren().size()-1;
				} else {
					anchorIndex = parent.getChildren().indexOf(anchor);
					if (anchorIndex == -1) {
						Logger.error("LandscapePart" + ", anchorIndex = -1" + ", myPath=" + myPath + ", myAnchor=" + myAnchor);
						anchorIndex = parent.getChildren().size()-1;
					}
				}
				parent.addChildAt(dob, anchorIndex);
			}
		}

		// Taken after placement, so the position of a found object and the vector position of a
		// created one both become the parallax base.
		setInitialLocation(dob.getX(), dob.getY());
		
		myInitialHeight = DisplayUtils.INSTANCE.getHeight(myDob);
	}

	/**
	 * Subclasses override this to supply a different object when nothing is found by path.
	 */
	protected DisplayObject doCreateDob(){
		return new DisplayContainer();
	}
	
	protected void doDetachDob() {
		if (myCreatedDob != null) {
			DisplayContainer parent = myCreatedDob.parent;
			if (parent != null) {
				parent.removeChild(myCreatedDob);
			}
		}
		myCreatedDob = null;
	}

	/**
	 * Runs when a content container is replaced, after the children are detached.
	 */
	protected void doContentDetach(){
		
	}

	/**
	 * Runs before the children attach to the content container.
	 */
	protected void doContentAttach(){
		
	}

	/**
	 * Runs after the children are disposed and before the part leaves its parent.
	 */
	protected void doDispose(){
		
	}

	/**
	 * Called only while the part is attached.
	 */
	protected void doStageModelChange(YoStageModelDelta delta){

	}

	/**
	 * Runs before the started flag is set.
	 */
	protected void doStart(){
		
	}

	/**
	 * Runs after the display object is bound.
	 */
	protected void doAttach(){
		
	}

	/**
	 * Runs after the attached children have attached.
	 */
	protected void doAfterAttach(){
		
	}

	/**
	 * Runs after the children are detached and onDetach fires, while myDob is still bound.
	 */
	protected void doDetach(){
		
	}

	/**
	 * Runs before the pseudoZ conversion and before the children initialise.
	 */
	protected void doInit(){
		
	}

	/**
	 * Runs before the attached, visible children are laid out.
	 */
	protected void doLayout(){
		
	}
}
