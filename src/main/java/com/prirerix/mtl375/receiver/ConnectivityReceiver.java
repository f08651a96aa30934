/*
 * Turns each system connectivity broadcast into an in-app local broadcast with the action
 * ACTION_WIFI_STATE_CHANGE. When an active network exists it first calls sendQueue on the
 * favorites manager, then adds the network's availability as EXTRA_WIFI_STATE.
 */
package com.prirerix.mtl375.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.prirerix.mtl375.utils.MLFavoritesManager;

public class ConnectivityReceiver extends BroadcastReceiver {

    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        Intent networkIntent = new Intent();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null) {
            MLFavoritesManager.getInstance().sendQueue();
            networkIntent.setAction(Intents.ACTION_WIFI_STATE_CHANGE);
            networkIntent.putExtra(Intents.EXTRA_WIFI_STATE, activeNetwork.isAvailable());
        } else {
            networkIntent.setAction(Intents.ACTION_WIFI_STATE_CHANGE);
        }
        mLocalBroadcastManager.sendBroadcast(networkIntent);
    }
}
