/*
 * Inflates the static ambassadors layout for the discover section and returns it; it keeps no
 * state and sets no listeners.
 */
package com.prirerix.mtl375.fragments.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;

/**
 * Fragment showing the Ambassadors layout
 */
public class AmbassadorsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_discover_ambassadors, container, false);
        return view;
    }

}
