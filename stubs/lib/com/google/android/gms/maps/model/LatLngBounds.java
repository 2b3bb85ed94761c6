// Stand-in for Google Maps' LatLngBounds: the box around the points a Builder was given.
package com.google.android.gms.maps.model;

/**
 * Builder takes plain longitude min/max; Google's may wrap across the 180° meridian for a narrower
 * box.
 */
public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        return new LatLng((northeast.latitude + southwest.latitude) / 2, (northeast.longitude + southwest.longitude) / 2);
    }

    public static final class Builder {
        private double north = -90, south = 90, east = -180, west = 180;
        private boolean empty = true;

        public Builder include(LatLng point) {
            north = Math.max(north, point.latitude);
            south = Math.min(south, point.latitude);
            east = Math.max(east, point.longitude);
            west = Math.min(west, point.longitude);
            empty = false;
            return this;
        }

        public LatLngBounds build() {
            if (empty) throw new IllegalStateException("the builder was given no point");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
