/*
 * Fills a grid with sponsor items fetched through MLProxy.getSponsorsMontreal when the view is
 * created. A successful response becomes a SponsorAdapter attached to the grid. An error asks the
 * listener, set through setListener, to hide the fragment.
 */
package com.prirerix.mtl375.fragments.discover;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.SponsorAdapter;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.SponsorItem;

import java.util.List;

public class SponsorsMontrealFragment extends Fragment {

    private View view;
    private GridView sponsorsMontrealGridView;
    private SponsorAdapter adapter;
    private SponsorsFragmentListener listener;

    public interface SponsorsFragmentListener {
        void hideSponsorsFragment ();
    }

    public void setListener (SponsorsFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discover_sponsors_montreal, container, false);
        sponsorsMontrealGridView = view.findViewById(R.id.sponsors_montreal_gridview);

        MLProxy.getInstance().getSponsorsMontreal(new AGProxy.AGProxyCallback<List<SponsorItem>>() {
            @Override
            public void onSuccess(List<SponsorItem> response) {
                // Any list that arrives is shown, an empty one included; hiding happens only on
                // the error path.
                adapter = new SponsorAdapter(getContext(), response);
                sponsorsMontrealGridView.setAdapter(adapter);
            }

            @Override
            public void onError(ServiceError error) {
                hide();
            }
        });
        return view;
    }
    /**
     * Does nothing when no listener was set, so an error then leaves the empty grid in place.
     */
    private void hide() {
        if (listener != null) listener.hideSponsorsFragment();
    }
}
