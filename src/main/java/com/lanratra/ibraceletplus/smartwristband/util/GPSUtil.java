/*
 * Reports whether a location provider is on, and turns a GCJ-02 latitude/longitude into WGS-84. It
 * does this by working out the datum offset at the given point and subtracting it. delta builds
 * the offset from two polynomials, one for latitude and one for longitude, and then scales them
 * from metres to degrees.
 */
package com.lanratra.ibraceletplus.smartwristband.util;

import android.content.Context;
import android.location.LocationManager;

/**
 * GPS switch and the conversion of GCJ-02 coordinates (the maps' datum) back to WGS-84.
 */
public class GPSUtil {

	private static final double A = 6378245.0;
	private static final double EE = 0.00669342162296594323;

	/**
	 * provider is a LocationManager provider name such as GPS_PROVIDER; the answer is whether the
	 * user has it switched on.
	 */
	public static boolean isOPen(Context context, String provider) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(provider);
	}

	/** Returns {latitude, longitude} in WGS-84. */
	public static double[] gcj02_To_Gps84(double lat, double lon) {
		double[] d = delta(lat, lon);
		// The offset is computed at the GCJ-02 point itself rather than at the unknown WGS-84 one,
		// so the result is a one-step approximation.
		return new double[] { lat - d[0], lon - d[1] };
	}

	private static double[] delta(double lat, double lon) {
		// Both polynomials take their inputs as offsets from 105°E, 35°N.
		double dLat = transformLat(lon - 105.0, lat - 35.0);
		double dLon = transformLon(lon - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * Math.PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// Divides by the meridian radius of curvature, A(1−EE)/(1−EE·sin²φ)^1.5, to turn the
		// latitude offset into degrees.
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
		// The longitude offset is scaled by the parallel's radius, A/√(1−EE·sin²φ)·cosφ.
		dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
		return new double[] { dLat, dLon };
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y
				+ 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLon(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y
				+ 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
		return ret;
	}
}
