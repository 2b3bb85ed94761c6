// Stand-in for the Baidu location SDK's LocationClient: takes fixes from Android's LocationManager (GPS, plus network unless Device_Sensors) and hands them on as BDLocations on the main looper.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private boolean requested;
    private Location fresh;
    private long handedOn;

    private final LocationListener fixes = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            fresh = location;
            if (requested || (option.scanSpan >= 1000 && SystemClock.elapsedRealtime() - handedOn >= option.scanSpan)) handOn();
        }
    };

    private final Runnable handOnFresh = new Runnable() {
        @Override
        public void run() {
            handOn();
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) return;
        started = true;
        requested = true;
        if (option.openGps || option.mode == LocationClientOption.LocationMode.Device_Sensors) listen(LocationManager.GPS_PROVIDER);
        if (option.mode != LocationClientOption.LocationMode.Device_Sensors) listen(LocationManager.NETWORK_PROVIDER);
    }

    private void listen(String provider) {
        // A provider the device lacks is skipped silently, so no fix and no callback follow; the
        // Baidu SDK instead answers a failed locate with a BDLocation whose type code marks the
        // failure.
        if (manager.getAllProviders().contains(provider)) {
            manager.requestLocationUpdates(provider, 0, 0, fixes, Looper.getMainLooper());
        }
    }

    public void stop() {
        manager.removeUpdates(fixes);
        handler.removeCallbacks(handOnFresh);
        started = false;
        fresh = null;
    }

    /** Hands on the latest fix not yet handed on, or else the next one that comes. */
    public void requestLocation() {
        if (!started) return;
        if (fresh != null) handler.post(handOnFresh);
        else requested = true;
    }

    private void handOn() {
        if (fresh == null) return;
        Location fix = fresh;
        fresh = null;
        requested = false;
        handedOn = SystemClock.elapsedRealtime();
        // The address comes from Android's Geocoder, looked up on the main looper before any
        // listener runs, not from Baidu's own service as in the SDK.
        BDLocation location = new BDLocation(fix, option.coorType, option.needAddress ? address(fix) : null);
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }

    private Address address(Location fix) {
        if (!Geocoder.isPresent()) return null;
        try {
            List<Address> found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
            return found == null || found.isEmpty() ? null : found.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
