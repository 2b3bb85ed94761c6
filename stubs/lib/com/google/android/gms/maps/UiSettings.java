// Stand-in for Google Maps' UiSettings: the stand-in map draws no zoom or my-location buttons, so these only take the calls.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
