// Stand-in for Google Maps' GoogleMap: keeps the lines, markers and camera a screen sets, for its fragment's view to draw.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {
    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    private final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    private final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    MapView view;
    private boolean ready;

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera, view);
        redraw();
    }

    /**
     * The move is applied at once here; Google Maps animates it over time.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Returns nothing here; Google Maps returns the Polyline it added.
     */
    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
        redraw();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        redraw();
    }

    public void clear() {
        polylines.clear();
        markers.clear();
        redraw();
    }

    /** The lines added since the last clear(), for the view to draw. */
    List<PolylineOptions> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** The markers added since the last clear(), for the view to draw. */
    List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Draws the map into a bitmap of the view's size and hands it on from the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private void redraw() {
        if (view != null) view.invalidate();
    }

    /** The callback gets this map from the main looper once the fragment's view has been laid out. */
    void getMapAsync(OnMapReadyCallback callback) {
        waiting.add(callback);
        if (ready) onLaidOut();
    }

    void onLaidOut() {
        ready = true;
        for (final OnMapReadyCallback callback : waiting) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onMapReady(GoogleMap.this);
                }
            });
        }
        waiting.clear();
    }
}
