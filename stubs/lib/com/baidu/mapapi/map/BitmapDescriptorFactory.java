// Stand-in for the Baidu map SDK's BitmapDescriptorFactory: a marker icon from a drawable resource.
package com.baidu.mapapi.map;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
