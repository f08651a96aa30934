/*
 * A notifications permission screen that only inflates fragment_notifications_permission. It wires
 * no buttons and never calls its listener. onAttach still requires the host to implement
 * PermissionFragmentListener and throws a RuntimeException if it does not.
 */
package com.prirerix.mtl375.fragments.permissions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirerix.mtl375.R;

public class NotificationsPermissionFragment extends Fragment {

    /**
     * Set in onAttach and cleared in onDetach; nothing in this class reads it.
     */
    private PermissionFragmentListener mListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater
                .inflate(R.layout.fragment_notifications_permission, container,
                        false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PermissionFragmentListener) {
            mListener = (PermissionFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement PermissionFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
