/*
 * Shows three profile choices. On a tap it logs which one was picked and passes the matching
 * MLAccount.AccountProfile to the host through ProfilingFragmentListener. The host is required:
 * onAttach throws if the context does not implement the listener, and onDetach clears it.
 */
package com.prirerix.mtl375.fragments.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.prirerix.mtl375.R;
import com.prirerix.mtl375.api.Analytics;
import com.prirerix.mtl375.models.dto.MLAccount;

public class ProfilingFragment extends Fragment{


	private View view;


	// container
	private RelativeLayout citoyenContainer, touristContainer, visitorContainer;

	/**
	 * Never null between onAttach and onDetach, so the click handlers call it without a check.
	 */
	private ProfilingFragmentListener mListener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_profiling, container, false);

		citoyenContainer = view.findViewById(R.id.citoyen_container);
		touristContainer = view.findViewById(R.id.tourist_container);
		visitorContainer = view.findViewById(R.id.visitor_container);

		// Each container sends the same register-step event with its own label before handing its
		// profile to the host.
		citoyenContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER,
								  Analytics.PieChart.REGISTER_STEP_3,
								  "Select Citizen");

				mListener.onProfilingDone(MLAccount.AccountProfile.citizen);
			}
		});
		touristContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER,
								  Analytics.PieChart.REGISTER_STEP_3,
								  "Select Tourist");

				mListener.onProfilingDone(MLAccount.AccountProfile.tourist);
			}
		});
		visitorContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Analytics.onEvent(Analytics.Event.ACTIONS_REGISTER,
								  Analytics.PieChart.REGISTER_STEP_3,
								  "Select visitor");

				mListener.onProfilingDone(MLAccount.AccountProfile.visitor);
			}
		});

		Analytics.onScreen(ProfilingFragment.class.getSimpleName());

		return view;
	}


	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if(context instanceof ProfilingFragmentListener) {
			mListener = (ProfilingFragmentListener) context;
		} else {
			// Failing at attach time makes a missing listener show up at once instead of on the
			// first tap.
			throw new RuntimeException( context.toString() + " must implement ProfilingFragmentListener");
		}
	}


	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}


	/**
	 * Called once per tap with the profile the user picked.
	 */
	public interface ProfilingFragmentListener{
		public void onProfilingDone(MLAccount.AccountProfile accountProfile);
	}
}
