// Stand-in for the Baidu map SDK's MapView: holds a BaiduMap and draws its lines and markers plainly, in Web Mercator around the map status.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * Unlike the SDK's map view, which renders map tiles and pans and zooms by gesture, this stub
 * paints only a flat background and then its BaiduMap's overlays in the order they were added,
 * lines as paths and markers placed by their anchor; touches only reach the map's touch listener
 * and never move the map status.
 */
public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** The stand-in draws no zoom buttons, so there is nothing to show or hide. */
    public void showZoomControls(boolean show) {
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0 && (oldw == 0 || oldh == 0)) post(new Runnable() {
            @Override
            public void run() {
                map.onLoaded();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map.touchListener != null) map.touchListener.onTouch(event);
        return true;
    }

    /** Pixels per whole world at zoom 0 (256 dp), as map tiles have. */
    private double unit() {
        return 256 * getResources().getDisplayMetrics().density;
    }

    static double mercatorX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The zoom at which the box just fills the view, or NaN while the view has no size. */
    float fitZoom(LatLngBounds bounds) {
        if (getWidth() == 0 || getHeight() == 0) return Float.NaN;
        double dx = mercatorX(bounds.northeast.longitude) - mercatorX(bounds.southwest.longitude);
        double dy = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
        double scale = Math.min(getWidth() / Math.max(dx, 1e-9), getHeight() / Math.max(dy, 1e-9)) / unit();
        return (float) Math.max(3, Math.min(21, Math.log(scale) / Math.log(2)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffeae6dc);
        MapStatus status = map.getMapStatus();
        double scale = unit() * Math.pow(2, status.zoom);
        double left = mercatorX(status.target.longitude) * scale - getWidth() / 2.0;
        double top = mercatorY(status.target.latitude) * scale - getHeight() / 2.0;
        for (OverlayOptions overlay : map.getOverlays()) {
            if (overlay instanceof PolylineOptions) {
                PolylineOptions line = (PolylineOptions) overlay;
                Path path = new Path();
                for (LatLng point : line.getPoints()) {
                    float x = (float) (mercatorX(point.longitude) * scale - left), y = (float) (mercatorY(point.latitude) * scale - top);
                    if (path.isEmpty()) path.moveTo(x, y); else path.lineTo(x, y);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            } else if (overlay instanceof MarkerOptions) {
                MarkerOptions marker = (MarkerOptions) overlay;
                int x = (int) (mercatorX(marker.getPosition().longitude) * scale - left), y = (int) (mercatorY(marker.getPosition().latitude) * scale - top);
                Drawable icon = getResources().getDrawable(marker.getIcon().resourceId, null);
                int w = icon.getIntrinsicWidth(), h = icon.getIntrinsicHeight();
                x -= (int) (w * marker.anchorX);
                y -= (int) (h * marker.anchorY);
                icon.setBounds(x, y, x + w, y + h);
                icon.draw(canvas);
            }
        }
    }
}

