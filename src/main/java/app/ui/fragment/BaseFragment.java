package app.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import lib.core.Logger;

/**
 * An app fragment: its view is made by doCreateView and it may work on views of its activity.
 */
public abstract class BaseFragment extends Fragment {
    private String name = getClass().getSimpleName();

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(name, "onCreateView");
        return doCreateView(inflater, container, savedInstanceState);
    }

    public abstract View doCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * A view of the activity's tree, or null.
     */
    public View findViewById(int id) {
        return getActivity() == null ? null : getActivity().findViewById(id);
    }

    /**
     * The intent of the activity, null while the fragment is not attached.
     */
    public Intent getIntent() {
        return getActivity() == null ? null : getActivity().getIntent();
    }
}
