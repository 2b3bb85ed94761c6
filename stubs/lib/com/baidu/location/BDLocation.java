// Stand-in for the Baidu location SDK's BDLocation: one Android fix as LocationClient hands it on, moved to GCJ-02 unless "wgs84" was asked for.
package com.baidu.location;

import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final Location fix;
    private final String coorType;
    private final Address address;
    private final double latitude, longitude;
    private final boolean inChina;

    BDLocation(Location fix, String coorType, Address address) {
        this.fix = fix;
        this.coorType = coorType;
        this.address = address;
        double lat = fix.getLatitude(), lon = fix.getLongitude();
        inChina = lon >= 72.004 && lon <= 137.8347 && lat >= 0.8293 && lat <= 55.8271;
        // Any type but "wgs84" gets GCJ-02 in this stub, while the SDK gives Baidu's own BD-09 for
        // "bd09ll".
        if (inChina && !"wgs84".equals(coorType)) {
            // WGS-84 to GCJ-02: the published offset on the Krasovsky ellipsoid.
            double a = 6378245.0, ee = 0.00669342162296594323;
            double x = lon - 105.0, y = lat - 35.0;
            double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                    + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                    + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                    + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
            double dLon = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                    + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                    + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                    + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
            double radLat = lat / 180.0 * Math.PI;
            double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
            double sqrtMagic = Math.sqrt(magic);
            lat += (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
            lon += (dLon * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        }
        latitude = lat;
        longitude = lon;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCoorType() {
        return coorType;
    }

    /** 1 inside China's box (where GCJ-02 applies), 0 outside. */
    public int getLocationWhere() {
        return inChina ? 1 : 0;
    }

    public int getLocType() {
        // Only these two types occur in this stub, while the SDK also hands on failure types when
        // it finds no fix.
        return LocationManager.GPS_PROVIDER.equals(fix.getProvider()) ? TypeGpsLocation : TypeNetWorkLocation;
    }

    public String getLocTypeDescription() {
        return getLocType() == TypeGpsLocation ? "GPS location" : "network location";
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return fix.getAccuracy();
    }

    /** Speed in km/h, as the SDK gives it. */
    public float getSpeed() {
        return fix.getSpeed() * 3.6f;
    }

    public float getDirection() {
        return fix.getBearing();
    }

    public double getAltitude() {
        return fix.getAltitude();
    }

    public int getSatelliteNumber() {
        return fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites");
    }

    /** The Geocoder's address when the option asked for one and it found one, else null (so are the parts below). */
    public Address getAddress() {
        return address;
    }

    public String getAddrStr() {
        return address == null ? null : address.getAddressLine(0);
    }

    public String getProvince() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    /** Baidu's own city numbering; Android's Geocoder has no such code. */
    public String getCityCode() {
        return null;
    }
}
