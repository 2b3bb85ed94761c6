// Stand-in for Google Maps' MapView, the view inside MapFragment/SupportMapFragment: draws its GoogleMap's lines and markers plainly, in Web Mercator around the camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Unlike Google's map view, which renders map tiles and pans and zooms by gesture, this stub takes
 * no touches and paints only a flat background, then every polyline, then every marker, each icon
 * drawn with its bottom centre on its point.
 */
class MapView extends View {
    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        map.view = this;
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0 && (oldw == 0 || oldh == 0)) map.onLaidOut();
    }

    /** Pixels per whole world at zoom 0 (256 dp), as map tiles have. */
    private double unit() {
        return 256 * getResources().getDisplayMetrics().density;
    }

    private static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The zoom at which the box just fills the view inside the padding. */
    float fitZoom(LatLngBounds bounds, int padding) {
        double dx = mercatorX(bounds.northeast.longitude) - mercatorX(bounds.southwest.longitude);
        double dy = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        double w = Math.max(1, getWidth() - 2 * padding), h = Math.max(1, getHeight() - 2 * padding);
        double scale = Math.min(w / Math.max(dx, 1e-9), h / Math.max(dy, 1e-9)) / unit();
        return (float) Math.max(2, Math.min(21, Math.log(scale) / Math.log(2)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffeae6dc);
        CameraPosition camera = map.getCameraPosition();
        double scale = unit() * Math.pow(2, camera.zoom);
        double left = mercatorX(camera.target.longitude) * scale - getWidth() / 2.0;
        double top = mercatorY(camera.target.latitude) * scale - getHeight() / 2.0;
        for (PolylineOptions line : map.getPolylines()) {
            Path path = new Path();
            for (LatLng point : line.getPoints()) {
                float x = (float) (mercatorX(point.longitude) * scale - left), y = (float) (mercatorY(point.latitude) * scale - top);
                if (path.isEmpty()) path.moveTo(x, y); else path.lineTo(x, y);
            }
            paint.setColor(line.getColor());
            paint.setStrokeWidth(line.getWidth());
            canvas.drawPath(path, paint);
        }
        for (MarkerOptions marker : map.getMarkers()) {
            Drawable icon = getResources().getDrawable(marker.getIcon().resourceId, null);
            int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
            int x = (int) (mercatorX(marker.getPosition().longitude) * scale - left) - w / 2;
            int y = (int) (mercatorY(marker.getPosition().latitude) * scale - top) - h;
            icon.setBounds(x, y, x + w, y + h);
            icon.draw(canvas);
        }
    }
}
