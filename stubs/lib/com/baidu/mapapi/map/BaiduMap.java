// Stand-in for the Baidu map SDK's BaiduMap: keeps the overlays and map status a screen sets, for MapView to draw.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BaiduMap {
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    private final MapView view;
    private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
    private MapStatus status = new MapStatus(new LatLng(0, 0), 3f);
    private OnMapLoadedCallback loadedCallback;
    OnMapTouchListener touchListener;
    private boolean loaded;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void addOverlay(OverlayOptions options) {
        overlays.add(options);
        view.invalidate();
    }

    public void clear() {
        overlays.clear();
        view.invalidate();
    }

    /** The overlays added since the last clear(), in order (not in the SDK: what a test reads back). */
    public List<OverlayOptions> getOverlays() {
        return Collections.unmodifiableList(overlays);
    }

    public void animateMapStatus(MapStatusUpdate update) {
        // This stub applies the status at once, while the SDK animates the move.
        status = update.applyTo(status, view);
        view.invalidate();
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (loaded) view.post(new Runnable() {
            @Override
            public void run() {
                onLoaded();
            }
        });
    }

    /** Called by the view once it has a size to draw in. */
    void onLoaded() {
        loaded = true;
        if (loadedCallback != null) loadedCallback.onMapLoaded();
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        touchListener = listener;
    }

    /** Draws the map into a bitmap of the view's size and hands it on from the main looper. */
    public void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        view.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }
}
