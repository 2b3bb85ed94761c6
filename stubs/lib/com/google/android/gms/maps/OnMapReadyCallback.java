// Stand-in for Google Maps' OnMapReadyCallback: what getMapAsync hands the GoogleMap to.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
