package app.valdero.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import common.base.AppRuntime;
import yo.activity.LandscapeEditorActivity;
import yo.valdero.core.SaveRequest;

/**
 * A step of the photo editor: works on the editor's SaveRequest, gives the screen its title, and
 * leaves with finish (on back, unless the step lets the editor have it, and on the Up button).
 */
public abstract class BaseFragment extends Fragment {
    private final String name;

    public BaseFragment(String tag) {
        name = tag;
    }

    public String getName() {
        return name;
    }

    protected abstract String getTitle();

    /**
     * False: back is left to the editor and does not finish the step.
     */
    public boolean shouldInterceptBack() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requireActivity().getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(shouldInterceptBack()) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        requireActivity().setTitle(getTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) return super.onOptionsItemSelected(item);
        finish();
        return true;
    }

    /**
     * Back to the previous step, or out of the editor from the first one.
     */
    protected void finish() {
        FragmentManager manager = getParentFragmentManager();
        if (manager.getBackStackEntryCount() > 0) manager.popBackStack();
        else requireActivity().finish();
    }

    private LandscapeEditorActivity getEditor() {
        return (LandscapeEditorActivity) requireActivity();
    }

    public SaveRequest getSaveRequest() {
        return getEditor().getSaveRequest();
    }

    protected RotationListener getRotationListener() {
        return getEditor();
    }

    protected EditorCallback getEditorCallback() {
        return getEditor();
    }

    protected LandscapeEditorActivity.Settings getSettings() {
        return getEditor().getSettings();
    }

    protected void showProgress() {
        getEditor().setProgressVisible(true);
    }

    protected void hideProgress() {
        getEditor().setProgressVisible(false);
    }

    protected Handler getHandler() {
        return AppRuntime.getInstance().getMainHandler();
    }

    /**
     * Shows the text in the group, under what it holds.
     */
    public void showHint(ViewGroup group, String text) {
        TextView hint = new TextView(group.getContext());
        hint.setText(text);
        group.addView(hint);
    }
}
