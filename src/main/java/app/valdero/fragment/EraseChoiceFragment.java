/*
 * Offers the user three ways to continue with a new landscape photo: erase the sky by hand, run
 * automatic sky detection, or skip erasing. Meanwhile a looping tutorial video plays over the
 * before image. The video starts once the TextureView's surface is available and is prepared
 * asynchronously from an asset; onVideoPrepared then sizes the TextureView to the area the before
 * image actually draws in, and starts playback. The stopped flag is set in onStop and cleared when
 * a surface arrives, and it gates setDataSource, prepareAsync, onVideoPrepared and the posted
 * start. All three choices work on the shared SaveRequest from BaseFragment: auto-detect replaces
 * its preview bitmap off the main thread, skip fills in the landscape manifest, and Next asks the
 * rotation listener for the eraser step.
 */
package app.valdero.fragment;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import app.core.lib.ErrorReporter;
import common.base.AppRuntime;
import core.lib.i18n.Localizer;
import task.core.Task;

import app.image.ImageProcessor;
import app.ui.valdero.navigation.NavigationHelper;

import rs.lib.util.Utils;

import yo.activity.LandscapeEditorActivity;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.database.IOExecutorTask;
import yo.lib.utils.IoUtils;
import yo.valdero.core.LandscapePathHelper;
import yo.valdero.core.SaveRequest;

public class EraseChoiceFragment extends BaseFragment {
	private TextureView videoView;
	private ImageView beforeImage;
	/**
	 * Null until a surface arrives and again whenever loading the asset fails; onStop only resets
	 * and releases it when it is non-null.
	 */
	private MediaPlayer mediaPlayer;
	private Surface surface;
	/**
	 * Raised by onStop and cleared when a new surface becomes available, so a player callback or
	 * posted runnable that arrives after the fragment stopped does nothing.
	 */
	private boolean stopped;
	public EraseChoiceFragment() {
		super("EraseChoiceFragment");
	}

	@Override
	protected String getTitle() {
		return Localizer.localize("New landscape");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup)inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);
		if (getSettings().analyticsEnabled) AppRuntime.getInstance().analytics.logEvent("dse_erase_choice", new Bundle());
		beforeImage = (ImageView) layout.findViewById(R.id.image_before);
		videoView = (TextureView)layout.findViewById(R.id.surface_view);
		videoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
				// Cleared here so that a fragment which stopped earlier can play again on the
				// fresh surface.
				stopped = false;
				startVideo();

			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

			}
		});



		Button button = (Button) layout.findViewById(R.id.next);
		button.setText(Localizer.localize("Erase the sky"));
		button.setOnClickListener(v -> onNextClicked());
		Button detectButton = (Button) layout.findViewById(R.id.autodetect);
		detectButton.setOnClickListener(v -> runAutoDetect());
		// The auto-detect button is removed from the layout (GONE, not just invisible) when
		// ImageProcessor reports no support, so runAutoDetect is reachable only where processing
		// is available.
		boolean autodetectSupported = ImageProcessor.Support.isSupported();
		detectButton.setVisibility(autodetectSupported ? View.VISIBLE : View.GONE);

		TextView link = (TextView) layout.findViewById(R.id.link);
		String label = Localizer.localize("Skip");
		SpannableString s = new SpannableString(label);
		// The underline spans the whole label, from index 0 to its length, so Skip reads as a
		// link.
		s.setSpan(new UnderlineSpan(), 0, s.length(), 0);
		link.setText(s);
		link.setOnClickListener(v -> onSkipClicked());

		TextView promptLabel = (TextView) layout.findViewById(R.id.label_prompt);
		promptLabel.setText(
				Localizer.localize("Do you want the sky to reflect the weather?") + " " + Localizer.localize("Erase the sky - we will replace it with YoWindow Sky")
		);

		// Enables onCreateOptionsMenu, which inflates the forward item that onOptionsItemSelected
		// maps to Next.
		setHasOptionsMenu (true);
		return layout;
	}

	/**
	 * Runs on the IO task started by runAutoDetect. It recycles any earlier preview, then stores
	 * the processed original bitmap as the new preview.
	 */
	private void refreshPreviewBitmap() {
		SaveRequest req = getSaveRequest();
		Bitmap bitmap = req.previewBitmap;
		if (bitmap != null && !bitmap.isRecycled()) {
			req.previewBitmap.recycle();
		}
		// Cleared before processing, so that if process throws the request does not keep pointing
		// at the bitmap that was just recycled.
		req.previewBitmap = null;
		ImageProcessor processor = new ImageProcessor(getContext());
		Bitmap source = req.originalBitmap;
		req.previewBitmap = processor.process(source);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The forward menu item acts exactly like the Next button; every other item goes to the
		// base handler.
		boolean result = itemId == R.id.forward;
		if (result) {
			onNextClicked();
		}
		else {
			result = super.onOptionsItemSelected(item);
		}
		return result;

	}

	private void onNextClicked() {
		getRotationListener().onStepRequested(NavigationHelper.STEP_ERASER);
	}

	/**
	 * Called from onSurfaceTextureAvailable, so the TextureView already has a SurfaceTexture to
	 * wrap. On either IOException the error is reported and mediaPlayer is set back to null, which
	 * makes onStop skip the player calls.
	 */
	private void startVideo() {
		mediaPlayer = new MediaPlayer();
		SurfaceTexture surfaceTexture = videoView.getSurfaceTexture();
		surface = new Surface(surfaceTexture);
		mediaPlayer.setSurface(surface);
		mediaPlayer.setOnPreparedListener(this::onVideoPrepared);
		AssetFileDescriptor assetFileDescriptor;
		try {
			AssetManager assets = getContext().getAssets();
			assetFileDescriptor = assets.openFd("tutorial/paris_scroll.mp4");
		} catch (IOException e) {
			ErrorReporter.error(Utils.describe(e));
			mediaPlayer = null;
			return;
		}
		try {
			// Skipped once stopped; the asset descriptor is closed in finally whether this call
			// succeeds or throws.
			if (!stopped) mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
		} catch (IOException e) {
			ErrorReporter.error(Utils.describe(e));
			mediaPlayer = null;
			return;
		} finally {
			IoUtils.closeSilently(assetFileDescriptor);
		}
		// Preparation is asynchronous; the flow continues in onVideoPrepared once the player is
		// ready.
		if (!stopped) mediaPlayer.prepareAsync();
	}

	/**
	 * Shows progress and rebuilds the preview bitmap on an IOExecutorTask. When the task finishes,
	 * it hides progress and opens the editor through the navigator. The host activity must be a
	 * LandscapeEditorActivity, or the cast throws.
	 */
	private void runAutoDetect() {
		showProgress();
		Task task = new IOExecutorTask() {
			@Override
			protected void doRun() {
				refreshPreviewBitmap();
			}
		};
		task.getOnFinishSignal().add(e -> {
			hideProgress();
			NavigationHelper.openEditor(((LandscapeEditorActivity) getActivity()).getNavigator(), false);
		});
		task.start();
	}

	/**
	 * The manifest gets its name and loses its sky flag before navigating, so these values are
	 * already set when the next screen runs.
	 */
	private void onSkipClicked() {
		SaveRequest req = getSaveRequest();
		setupLandscapeManifest(req);
		NavigationHelper.navigate(((LandscapeEditorActivity) getActivity()).getNavigator(), false, true, false);
	}

	/**
	 * Any exception from release is swallowed so that onStop can still release the surface and
	 * call super.
	 */
	private void releasePlayer() {
		try {
			mediaPlayer.release();
		}
		catch (Exception e) {

		}
	}

	/**
	 * Any exception from reset is swallowed, so that release is still attempted afterwards.
	 */
	private void resetPlayer() {
		try {
			mediaPlayer.reset();
		}
		catch (Exception e) {

		}
	}



	@Override
	public boolean shouldInterceptBack() {
		return false;
	}

	/**
	 * Sizes the video view to the rectangle the drawable occupies when fit CENTER into the image
	 * view, then starts looping playback. Example: a 1000x500 drawable in a 400x400 view gives a
	 * scale of min(0.4, 0.8) = 0.4 on both axes, so the video becomes 400x200.
	 */
	private void updateVideoLayout() {
		Drawable d = beforeImage.getDrawable();
		int imgWidth = d.getIntrinsicWidth();
		int imgHeight = d.getIntrinsicHeight();
		RectF rSrc = new RectF();
		RectF rDst = new RectF();

		rSrc.set(0, 0, imgWidth, imgHeight);
		rDst.set(0,0, beforeImage.getWidth(), beforeImage.getHeight());
		Matrix matr = new Matrix();
		matr.setRectToRect(rSrc, rDst, Matrix.ScaleToFit.CENTER);

		float[] v = new float[9];
		matr.getValues(v);

		ViewGroup.LayoutParams p = videoView.getLayoutParams();
		p.height = (int)(imgHeight * v[Matrix.MSCALE_Y]);
		p.width = (int)(imgWidth * v[Matrix.MSCALE_X]);

		// Reruns this sizing whenever the image's layout changes; onStop removes the listener
		// again.
		beforeImage.addOnLayoutChangeListener(layoutListener);
		// The new size and the start are posted rather than applied at once, because this method
		// also runs from inside a layout change callback.
		getHandler().post(() -> {
			videoView.setLayoutParams(p);
			if (!stopped) {
				// The isPlaying check keeps later layout passes from restarting playback that is
				// already running.
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.setLooping(true);
					mediaPlayer.start();
				}
			}
		});

	}

	/**
	 * Resets and releases the player and raises stopped. The Surface wrapper is released
	 * separately, because it is created before the asset opens and still exists when loading
	 * failed.
	 */
	@Override
	public void onStop() {
		if (mediaPlayer != null) {
			beforeImage.removeOnLayoutChangeListener(layoutListener);
			resetPlayer();
			releasePlayer();
			stopped = true;
		}
		if (surface != null) surface.release();
		super.onStop();
	}

	/**
	 * Held in a field so that the same listener instance is passed to both add and remove.
	 */
	private View.OnLayoutChangeListener layoutListener = (View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
		updateVideoLayout();
	};

	@Override
	protected void finish() {
		getEditorCallback().onFinish();
		super.finish();
	}

	/**
	 * Derives the display name from the photo URI and fills in a missing horizon level. It then
	 * calls req.prepare, names the manifest uniquely and turns the sky off for the default view.
	 */
	private void setupLandscapeManifest(SaveRequest req) {
		LandscapeInfo info = req.landscape;
		LandscapeManifest manifest = info.getManifest();
		LandscapeViewManifest defaultView = manifest.getDefaultView();
		Uri fileUri = req.photoUri;
		// Lowercased, with "jpeg" replaced by "jpg", so "IMG_7.JPEG" becomes "img_7.jpg".
		String filename = fileUri.getLastPathSegment().toLowerCase().replace("jpeg", "jpg");
		boolean isContent = ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(fileUri.getScheme());
		String rawName = "landscape";
		if (isContent) {
			rawName = LandscapePathHelper.resolveName(getActivity(), fileUri, rawName);
		}

		// A .jpg or .png ending overrides any name resolved above: "img_7.jpg" loses its last 4
		// characters and becomes "img_7". Otherwise rawName stays "landscape" or the resolved
		// name.
		if (filename.endsWith(".jpg") || filename.endsWith(".png"))
		{
			rawName = filename.substring(0, filename.length() - 4);
		}

		// Sets the horizon to the middle of the full-size photo by scaling the downsampled
		// half-height back up. With a height of 751 and a sampleSize of 4, integer division gives
		// 375 * 4 = 1500.
		if (!defaultView.isHorizonLevelSet()) defaultView.setHorizonLevel(req.originalBitmap.getHeight() / 2 * req.sampleSize);
		req.prepare();

		LandscapePathHelper pathHelper = new LandscapePathHelper(getActivity());
		String displayName = pathHelper.uniqueName(rawName, 1);
		manifest.setName(displayName);
		defaultView.setWantSky(false);
	}

	private void onVideoPrepared(MediaPlayer mediaPlayer) {
		// Preparation can finish after onStop, so a stopped fragment must not touch the layout or
		// the released player.
		if (stopped) return;
		updateVideoLayout();
	}
}
