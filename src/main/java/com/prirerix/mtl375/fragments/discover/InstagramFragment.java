/*
 * Shows a grid of photos fetched through MLProxy, a follow button, and photo taps that open pages
 * outside the app. onCreateView inflates the layout, wires the button and starts the asynchronous
 * photo request. The success callback builds an InstagramAdapter and registers this fragment as
 * its listener, so adapter actions come back through onSeeMoreButtonClicked and
 * onInstagramItemClicked. When the request fails or returns no items, the fragment asks its
 * listener, set beforehand through setListener, to hide it.
 */
package com.prirerix.mtl375.fragments.discover;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;
import ca.belnonia.aglib.utils.AGUtils;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.InstagramAdapter;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.models.dto.InstagramItem;

import java.util.ArrayList;
import java.util.List;

public class InstagramFragment extends Fragment implements InstagramAdapter.InstagramAdapterListener {
    private GridView gridView;
    private InstagramAdapter adapter;
    private AppCompatButton followButton;
    private View view;

    private List<Integer> imagesList = new ArrayList<>();
    private InstagramFragmentListener listener;

    public InstagramFragment() {
    }

    /**
     * Implemented by the host to remove this section from the screen; hide() calls it after a
     * failed or empty load.
     */
    public interface InstagramFragmentListener {
        void hideInstagramFragment ();
    }

    public void setListener (InstagramFragmentListener listener) {
        this.listener = listener;
    }

    private String instagramURL = "https://www.instagram.com/375mtl";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_discover_instagram, container, false);

        gridView = view.findViewById(R.id.instagram_friends_gridview);

        followButton = view.findViewById(R.id.follow_instagram_button);
        // Records an analytics event, then takes the same profile-opening path that the adapter's
        // see-more action uses.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.onEvent(Analytics.Event.ACTIONS_DISCOVER, Analytics.PieChart.INSTAGRAM, "Follow");
                onSeeMoreButtonClicked();
            }
        });

        // The adapter is created only when the response arrives, so the grid stays empty until the
        // callback runs.
        MLProxy.getInstance().getInstagramPhotos(new AGProxy.AGProxyCallback<List<InstagramItem>>() {
            @Override
            public void onSuccess(List<InstagramItem> response) {
                adapter = new InstagramAdapter(getContext(), response);
                gridView.setAdapter(adapter);
                adapter.setListener(InstagramFragment.this);

                // An empty list still gets an adapter, and then the whole section is hidden
                // through the listener.
                if (response.size() == 0) hide();
            }

            @Override
            public void onError(ServiceError error) {
                hide();
            }
        });

        return view;
    }

    /**
     * Does nothing when no listener was set, so the empty grid stays visible in that case.
     */
    private void hide() {
        if (listener != null) listener.hideInstagramFragment();
    }

    @Override
    public void onSeeMoreButtonClicked() {
        AGUtils.openURL(instagramURL, this);

    }

    @Override
    public void onInstagramItemClicked(InstagramItem item) {
        String url = item.link;
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
