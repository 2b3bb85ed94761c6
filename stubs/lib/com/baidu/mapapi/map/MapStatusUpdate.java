// Stand-in for the Baidu map SDK's MapStatusUpdate: a move to a point (and zoom) or to fit a box into the view.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** The status after this update; a box is fitted to the view's size (its zoom kept while the view has none). */
    MapStatus applyTo(MapStatus status, MapView view) {
        if (bounds != null) {
            float fit = view.fitZoom(bounds);
            return new MapStatus(bounds.getCenter(), Float.isNaN(fit) ? status.zoom : fit);
        }
        if (target == null) return status;
        return new MapStatus(target, Float.isNaN(zoom) ? status.zoom : Math.max(3f, Math.min(21f, zoom)));
    }
}
