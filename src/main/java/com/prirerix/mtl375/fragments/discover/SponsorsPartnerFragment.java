/*
 * Fills a grid with partner sponsor items fetched through MLProxy.getSponsorsPartner when the view
 * is created. A successful response becomes a SponsorAdapter attached to the grid. An error asks
 * the listener to hide the fragment.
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

public class SponsorsPartnerFragment extends Fragment {

    private View view;
    private GridView sponsorsPartnerGridView;
    private SponsorAdapter adapter;
    private SponsorsFragmentListener listener;

    /**
     * Declared separately from the nested interface of SponsorsMontrealFragment, so a host that
     * handles both must implement each type on its own.
     */
    public interface SponsorsFragmentListener {
        void hideSponsorsFragment ();
    }

    public void setListener (SponsorsFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discover_sponsors_partner, container, false);
        sponsorsPartnerGridView = view.findViewById(R.id.sponsors_partner_gridview);

        MLProxy.getInstance().getSponsorsPartner(new AGProxy.AGProxyCallback<List<SponsorItem>>() {
            @Override
            public void onSuccess(List<SponsorItem> response) {
                // Any list that arrives is shown, an empty one included; only the error path hides
                // the section.
                adapter = new SponsorAdapter(getContext(), response);
                sponsorsPartnerGridView.setAdapter(adapter);
            }

            @Override
            public void onError(ServiceError error) {
                hide();
            }
        });
        return view;
    }
    /**
     * Does nothing when setListener was never called, so an error then leaves the empty grid
     * visible.
     */
    private void hide() {
        if (listener != null) listener.hideSponsorsFragment();
    }
}
