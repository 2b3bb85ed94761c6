// Stand-in for Google Maps' CameraUpdate: a camera move to a point (and zoom) or to fit a box, with padding, into the view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition applyTo(CameraPosition camera, MapView view) {
        if (bounds != null) {
            if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("the map view has no size yet to fit the box into");
            }
            return new CameraPosition(bounds.getCenter(), view.fitZoom(bounds, padding));
        }
        return new CameraPosition(target, Float.isNaN(zoom) ? camera.zoom : Math.max(2f, Math.min(21f, zoom)));
    }
}
