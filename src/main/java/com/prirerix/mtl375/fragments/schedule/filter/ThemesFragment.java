/*
 * Shows the themes the schedule can be filtered by, loaded asynchronously through MLProxy.
 * onViewCreated calls refresh, whose success callback builds a ThemeAdapter with the current
 * listener and filter. That adapter is set directly on the RecyclerView, with no section wrapper.
 * A filter changed through setFilter reaches the existing adapter only after refreshAdapter is
 * called.
 */
package com.prirerix.mtl375.fragments.schedule.filter;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.belnonia.aglib.api.AGProxy;
import ca.belnonia.aglib.models.ServiceError;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.adapters.schedule.filter.ThemeAdapter;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.api.MLProxy;
import com.prirerix.mtl375.dialogs.DialogUtils;
import com.prirerix.mtl375.models.Filter;
import com.prirerix.mtl375.models.dto.Theme;
import com.prirerix.mtl375.views.WrappingLayoutManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment listing the themes available for filtering the schedule.
 */

public class ThemesFragment extends Fragment{

    private static final String TAG = ThemesFragment.class.getSimpleName();
    private ThemeAdapter mAdapter;
    private View view;
    private RecyclerView mRecyclerView;

    private ThemeFragmentListener mListener;

    /**
     * Empty Filter until the host calls setFilter, so an adapter built first never receives null.
     */
    private Filter filter = new Filter();

    private List<Theme> themes;


    public ThemesFragment() {
    }

    public void setListener(ThemeFragmentListener listener) {
        mListener = listener;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    /**
     * Passed to ThemeAdapter on construction; this fragment never invokes it.
     */
    public interface ThemeFragmentListener {
        void onThemeItemSelected(Theme item);
        void onThemeItemUnSelected(Theme item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_schedule_themes, container, false);

        // Set up the themes list
        mRecyclerView = view.findViewById(R.id.schedule_themes_recyclerview);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new WrappingLayoutManager(getContext()));
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
        Analytics.onScreen(ThemesFragment.class.getSimpleName());
    }


    public void refresh() {
        MLProxy.getInstance().getThemes(new AGProxy.AGProxyCallback<List<Theme>>() {
            @Override
            public void onSuccess(List<Theme> model) {
                // Unlike the other filter fragments, the success path also returns early when
                // detached, because it needs getActivity for the adapter constructor.
                if (!isAdded()) return;
                Log.i(TAG, "onSuccess getThemes");
                // The reply is copied, and that copy rather than model is handed to the adapter,
                // so later changes to the caller's list do not reach it.
                themes = new ArrayList<>(model);
                mAdapter = new ThemeAdapter((AppCompatActivity) getActivity(), mListener);
                mAdapter.setFilter(filter);
                mAdapter.setThemes(themes);
                mRecyclerView.setAdapter(mAdapter);
            }

            @Override
            public void onError(ServiceError error) {
                if (!isAdded()) return;
                DialogUtils.serviceError(getContext(), getChildFragmentManager(), error);
            }
        });

    }

    /**
     * Re-applies the current filter and rebinds every row; does nothing while the first reply is
     * still pending.
     */
    public void refreshAdapter() {
        if (mAdapter != null) {
            mAdapter.setFilter(filter);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
