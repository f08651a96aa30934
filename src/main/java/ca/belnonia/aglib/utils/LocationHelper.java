package ca.belnonia.aglib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import ca.belnonia.aglib.logging.AGLog;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide device position read from Android's LocationManager; listeners are told of every
 * new position on the main thread.
 */
public class LocationHelper {

    private static final String TAG = LocationHelper.class.getSimpleName();
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;
    private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

    private static LocationHelper instance;
    private final Context context;
    private final LocationManager locationManager;
    private final List<OnLocationChangedListener> listeners = new ArrayList<>();
    private Location lastKnownLocation;
    private boolean updatesRequested = false;

    public interface OnLocationChangedListener {
        void onLocationChanged(LatLng coord);
    }

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastKnownLocation = location;
            LatLng coord = new LatLng(location.getLatitude(), location.getLongitude());
            // A copy, since listeners may remove themselves while being told.
            for (OnLocationChangedListener listener : new ArrayList<>(listeners)) {
                listener.onLocationChanged(coord);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    };

    private LocationHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * May be called more than once: the first call keeps the application context, and every call
     * starts the updates if the permission was granted since.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LocationHelper(context.getApplicationContext());
        }
        instance.requestUpdates();
    }

    /**
     * Null until init has run.
     */
    public static LocationHelper getInstance() {
        return instance;
    }

    /**
     * Null while no position is known.
     */
    public static Double getLatitude() {
        Location location = instance == null ? null : instance.lastKnownLocation;
        return location == null ? null : location.getLatitude();
    }

    public static Double getLongitude() {
        Location location = instance == null ? null : instance.lastKnownLocation;
        return location == null ? null : location.getLongitude();
    }

    /**
     * True when fine or coarse location is granted; the updates then start if they had not, since
     * callers ask this after the permission screen returns.
     */
    public static boolean hasPermission() {
        if (instance == null || !instance.isPermissionGranted()) {
            return false;
        }
        instance.requestUpdates();
        return true;
    }

    public LatLng getLastKnownCoordinate() {
        return lastKnownLocation == null ? null : new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
    }

    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void addOnLocationChangedListener(OnLocationChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(OnLocationChangedListener listener) {
        listeners.remove(listener);
    }

    private boolean isPermissionGranted() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Starts once: the newest fix any provider already holds becomes the last known position, and
     * updates are delivered on the main looper.
     */
    private void requestUpdates() {
        if (updatesRequested || locationManager == null || !isPermissionGranted()) {
            return;
        }
        try {
            List<String> available = locationManager.getAllProviders();
            for (String provider : PROVIDERS) {
                if (!available.contains(provider)) {
                    continue;
                }
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnownLocation == null || location.getTime() > lastKnownLocation.getTime())) {
                    lastKnownLocation = location;
                }
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, locationListener, Looper.getMainLooper());
                updatesRequested = true;
            }
        } catch (SecurityException ex) {
            AGLog.e(TAG, ex);
        }
    }
}
