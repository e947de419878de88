/*
 * Hands the layout, the request and its original bitmap to a PanAndCropController that does the
 * pan, zoom and crop work. The fragment passes its configuration changes and pause on to the
 * controller, and on view teardown stops the crop, then detaches. Accept can come from the layout
 * button or the menu item; either way the orientation parameters are stored before the editor is
 * asked for the save step.
 */
package app.valdero.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.ui.valdero.navigation.NavigationHelper;
import core.lib.i18n.Localizer;
import yo.app.R;
import yo.valdero.core.SaveRequest;

/**
 * The last step: the user arranges the photo on the screen (pan, zoom, rotate) and accepts, which
 * stores the arrangement of the screen orientation and saves the landscape.
 */
public class PanAndCropFragment extends BaseFragment {
    /**
     * Lives as long as the fragment; bind in onCreateView and detach in onDestroyView mark off
     * each view it serves.
     */
    private final PanAndCropController controller = new PanAndCropController(this);

    public PanAndCropFragment() {
        super("PanAndCropFragment");
    }

    @Override
    protected String getTitle() {
        return Localizer.localize("Arrange the landscape");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.pan_and_crop_fragment, container, false);
        SaveRequest req = getSaveRequest();
        // Bound to the new layout first; the modes and the photo are then set on it.
        controller.bind(layout);
        controller.setAcceptMode(true);
        controller.setSkyBackground(req.landscape.getManifest().getDefaultView().isWantSky());
        layout.findViewById(R.id.button).setOnClickListener(v -> accept());
        controller.applyPhoto(req, req.originalBitmap);
        // Without this, onCreateOptionsMenu is not called for this fragment.
        setHasOptionsMenu(true);
        return layout;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(controller.getMenuResId(), menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, Up among them, go to BaseFragment, which finishes the step.
        if (item.getItemId() != R.id.accept) return super.onOptionsItemSelected(item);
        accept();
        return true;
    }

    private void accept() {
        // Stored before moving on, so the save step works with this arrangement.
        controller.storeOrientationParams();
        getRotationListener().onStepRequested(NavigationHelper.STEP_SAVE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        controller.onConfigurationChanged(newConfig);
    }

    @Override
    public void onPause() {
        controller.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The crop is stopped before the controller lets go of the view being destroyed.
        controller.stopCrop();
        controller.detach();
        super.onDestroyView();
    }
}
