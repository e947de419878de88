/*
 * Drives a CropImageView in which the user pans, zooms and rotates a landscape photo, keeping one
 * pivot-and-size record per screen orientation in the SaveRequest's landscape manifest. bind must
 * run first: it looks up the views, records the current orientation and sets the button label.
 * applyPhoto then snapshots both orientation records, shows the photo and restores any record
 * saved for the current orientation. storeOrientationParams writes the crop view's state back into
 * the manifest on pause and before each orientation change, and hasOrientationChanged compares the
 * manifest with the snapshot. Rotating clears the stored display parameters and reloads the
 * original bitmap at the new angle.
 */
package app.valdero.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import core.lib.i18n.Localizer;
import lib.core.engine.Debug;
import core.lib.base.geom.ScenePoint;
import core.lib.math.UndisclosedSize;

import lib.core.Logger;

import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeManifest.OrientationInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.valdero.core.editor.CropImageView;
import yo.valdero.core.SaveRequest;

public class PanAndCropController {
	/**
	 * Static, so the hint appears at most once across all controllers until some controller's
	 * onPause resets it.
	 */
	private static boolean ourGuideShown;
	private final BaseFragment fragment;
	private int myOrientation;
	private CropImageView myCropView;
	/**
	 * Built from copy() results in applyPhoto; while it is null, hasOrientationChanged returns
	 * false.
	 */
	private SavedOrientations orientationSnapshot;
	private int rotateCount = 0;
	private Button nextButton;
	/**
	 * Stays -1 until bind; after that it holds the forward or accept menu chosen by
	 * updateNextButton.
	 */
	private int menuResId = -1;
	private View rotateLeftButton;
	private View rotateRightButton;
	private View guideSection;
	/**
	 * Read only in bind, where it sets the visibility of both rotation buttons, so setLeftEnabled
	 * must be called before bind.
	 */
	private boolean leftEnabled = true;
	/**
	 * Passed to the crop view in bind, and checked in applyPhoto before the guide is shown.
	 */
	private boolean cropEnabled = true;
	private boolean acceptMode;

	public PanAndCropController(BaseFragment fragment) {
		this.fragment = fragment;
	}

	/**
	 * Does nothing when no record exists yet for the current orientation, leaving the crop view's
	 * current layout in place.
	 */
	private void applyOrientationInfo() {
		Logger.log("PanAndCropController", "applyLandscapeOrientationInfo");
		OrientationInfo orientationInfo = getLandscapeOrientationInfo();
		if (orientationInfo == null) {
			Logger.log("PanAndCropController", "applyLandscapeOrientationInfo: NO orientationInfo available yet!");
			return;
		}
		myCropView.setLandscapeOrientationInfo(orientationInfo);
	}

	private Activity getActivity() {
		return fragment.getActivity();
	}

	/**
	 * Returns null when the fragment has no SaveRequest yet or the manifest holds no record for
	 * myOrientation.
	 */
	private OrientationInfo getLandscapeOrientationInfo() {
		if (getPhotoData() == null) {
			Logger.log("PanAndCropController", "getLandscapeOrientationInfo: NO photo data available yet!");
			return null;
		}
		return getPhotoData().landscape.getManifest().getOrientationInfo(myOrientation);
	}

	private SaveRequest getPhotoData() {
		return fragment.getSaveRequest();
	}

	private Resources getResources() {
		return fragment.getResources();
	}

	/**
	 * Clears both the manifest's display-mode parameters and the crop view's record, so a rotated
	 * photo does not reuse a pivot taken at the old angle.
	 */
	private void resetPivotAndScale() {
		Logger.log("PanAndCropController", "resetPivotAndScale");
		getPhotoData().landscape.getManifest().resetDisplayModeParams();
		myCropView.setLandscapeOrientationInfo(null);
	}

	private void showGuideOnce() {
		if (!ourGuideShown) {
			fragment.showHint((ViewGroup) guideSection, Localizer.localize("Arrange the landscape on the screen") + "\n" + Localizer.localize("Zoom with your fingers"));
			ourGuideShown = true;
		}
	}

	public void bind(View view) {
		myCropView = (CropImageView) view.findViewById(R.id.editor_view);
		myCropView.setCropEnabled(cropEnabled);

		Handler h = new Handler();
		// This must follow the crop view lookup, because setCurrentOrientation forwards the value
		// to myCropView.
		setCurrentOrientation(getResources().getConfiguration().orientation);

		ViewGroup container = (ViewGroup) view.findViewById(R.id.preview_container);


		myCropView.setCropEventListener(new CropImageView.CropEventListener() {

			@Override
			public void onCropStarted() {
			}

			@Override
			public void onCropEnded() {
			}
		});
		guideSection = view.findViewById(R.id.guide_section);
		rotateLeftButton = view.findViewById(R.id.rotate_left);
		rotateLeftButton.setOnClickListener(v -> rotate(0));
		rotateLeftButton.setVisibility(leftEnabled ? View.VISIBLE : View.INVISIBLE);
		rotateRightButton = view.findViewById(R.id.rotate_right);
		rotateRightButton.setOnClickListener(v -> rotate(1));
		rotateRightButton.setVisibility(leftEnabled ? View.VISIBLE : View.INVISIBLE);
		nextButton = (Button) view.findViewById(R.id.button);
		updateNextButton();
	}

	/**
	 * Saves the crop state only when a request exists and is not yet stored, then lets the hint be
	 * shown again.
	 */
	public void onPause() {
		SaveRequest data = getPhotoData();
		if (data != null && !data.isStored()) storeOrientationParams();
		ourGuideShown = false;
	}

	public void stopCrop() {
		if (myCropView != null) {
			myCropView.stop();
		}
	}

	/**
	 * Needs a bound crop view and a non-null SaveRequest, and returns early until the crop view
	 * has finished setup. Pivot y and undisclosed width are clamped to the photo size; for
	 * example, a pivot y of 1200.6 on a photo 1200 pixels high is stored as 1200.
	 */
	public void storeOrientationParams() {
		Logger.log("PanAndCropController", "storeOrientationParams: orientation=%d", myOrientation);
		boolean setupFinished = myCropView.isSetupFinished();
		if (!setupFinished) {
			Logger.log("PanAndCropController", "storeOrientationParams: setupFinished", setupFinished);
			return;
		}
		LandscapeInfo landscape = getPhotoData().landscape;
		PointF pivot = myCropView.getPhotoPivot();
		if (pivot.y > getPhotoData().height) {
			Logger.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Pivot y=%f, photo height=%d !!!", pivot.y, getPhotoData().height);
			pivot.y = getPhotoData().height;
		}
		UndisclosedSize undisclosedSize = myCropView.getUndisclosedSize();
		if (undisclosedSize.width > getPhotoData().width) {
			Logger.log("PanAndCropController", "storeOrientationParams: !!! incorrect downsample precision. Undisclosed width=%f, photo width=%d !!!", undisclosedSize.width, getPhotoData().width);
			undisclosedSize.width = getPhotoData().width;
		}
		if (Debug.enabled) {
			float photoScale = myCropView.getPhotoScale();
		}
		OrientationInfo orientationInfo = new OrientationInfo();
		orientationInfo.setPivot(new ScenePoint(pivot.x, pivot.y));
		orientationInfo.setUndisclosedSize(undisclosedSize);
		// Stored under the orientation in effect right now, which is why onConfigurationChanged
		// calls this before switching.
		landscape.getManifest().setOrientationInfo(myOrientation, orientationInfo);
	}

	private void rotate(int direction) {
		rotateCount++;
		// Direction 0 rotates by -90 degrees, 1 by +90, and any other value by 0.
		int angle = direction == 0 ? -90 : direction == 1 ? 90 : 0;
		LandscapeViewManifest viewManifest = getPhotoData().landscape.getManifest().getDefaultView();

		viewManifest.rotate(angle);
		// The horizon level is cleared because it was measured at the old angle.
		viewManifest.resetHorizonLevel();

		myCropView.setPhotoRotation(viewManifest.getRotation());
		resetPivotAndScale();
		myCropView.setPhoto(getPhotoData().originalBitmap, myOrientation);
	}

	private void setCurrentOrientation(int orientation) {
		Logger.log("PanAndCropController", "setCurrentOrientation: orientation=%d", orientation);
		myOrientation = orientation;
		myCropView.setCurrentOrientation(myOrientation);
	}

	public boolean hasOrientationChanged() {
		// False before applyPhoto. Afterwards it is true when either orientation's record differs
		// from the snapshot, including when one was added or removed.
		return orientationSnapshot != null && !orientationSnapshot.matchesManifest(getPhotoData().landscape);
	}

	public void setSkyBackground(boolean value) {
		myCropView.setSkyColorBackground(value);
	}

	public void setAcceptMode(boolean value) {
		// Only a real change updates the menu id and the label.
		boolean update = value != acceptMode;
		if (!update) return;
		acceptMode = value;
		updateNextButton();
	}

	private void updateNextButton() {
		if (acceptMode) {
			menuResId = R.menu.sky_eraser_accept;
			nextButton.setText(Localizer.getAcceptLabel());
		}
		else {
			menuResId = R.menu.sky_eraser_forward;
			nextButton.setText(Localizer.localize("Next"));
		}
	}


	public void applyPhoto(SaveRequest req, Bitmap bitmap) {
		LandscapeInfo landscape = req.landscape;
		LandscapeViewManifest view = landscape.getManifest().getDefaultView();

		OrientationInfo portraitInfo = landscape.getManifest().getOrientationInfo(Configuration.ORIENTATION_PORTRAIT);

		if (portraitInfo != null) portraitInfo = portraitInfo.copy();
		OrientationInfo landscapeInfo = landscape.getManifest().getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE);

		if (landscapeInfo != null) landscapeInfo = landscapeInfo.copy();
		// Records both orientations as they were before the user adjusted this photo.
		orientationSnapshot = new SavedOrientations(portraitInfo, landscapeInfo);

		nextButton.setVisibility(View.VISIBLE);
		getActivity().invalidateOptionsMenu();

		// The crop view is null after detach; in that case only the snapshot, button and menu are
		// updated.
		if (myCropView != null) {
			applyOrientationInfo();
			myCropView.setRealPhotoSampleSize(req.sampleSize);
			myCropView.setPhotoRotation(view.getRotation());
			myCropView.setPhoto(bitmap, myOrientation);
			if (cropEnabled) showGuideOnce();
		}
	}

	public void detach() {
		// stopCrop and applyPhoto check for null; the other methods that use the crop view expect
		// bind to have run again.
		myCropView = null;
	}

	public void setLeftEnabled(boolean value) {
		leftEnabled = value;
	}

	public int getMenuResId() {
		return menuResId;
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// The order is required: save under the old orientation, switch, then restore the new
		// orientation's record; if the first two steps were swapped, the old layout would be filed
		// under the new orientation.
		storeOrientationParams();
		setCurrentOrientation(newConfig.orientation);
		applyOrientationInfo();
	}

	public void setCropEnabled(boolean value) {
		cropEnabled = value;
	}

	/**
	 * Holds the portrait and landscape records taken in applyPhoto.
	 */
	private class SavedOrientations {
		private OrientationInfo portraitInfo;
		private OrientationInfo landscapeInfo;

		public SavedOrientations(OrientationInfo portraitInfo, OrientationInfo landscapeInfo) {
			this.portraitInfo = portraitInfo;
			this.landscapeInfo = landscapeInfo;
		}

		public boolean matchesManifest(LandscapeInfo info) {
			LandscapeManifest manifest = info.getManifest();
			OrientationInfo currentPortrait = manifest.getOrientationInfo(Configuration.ORIENTATION_PORTRAIT);
			OrientationInfo currentLandscape = manifest.getOrientationInfo(Configuration.ORIENTATION_LANDSCAPE);
			return sameOrientation(currentPortrait, portraitInfo) && sameOrientation(currentLandscape, landscapeInfo);
		}

		private boolean sameOrientation(OrientationInfo i1, OrientationInfo i2) {
			// Two nulls match, a null on only one side does not, and otherwise equals decides.
			return i1 == null && i2 == null || i1 != null && i1.equals(i2);
		}
	}
}
