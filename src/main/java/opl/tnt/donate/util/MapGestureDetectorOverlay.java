package opl.tnt.donate.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Hands the map's touches to a gesture listener, so gestures such as a long press can act on it.
 */
public class MapGestureDetectorOverlay extends Overlay {
	private final GestureDetector gestureDetector;

	@SuppressWarnings("deprecation")
	public MapGestureDetectorOverlay(GestureDetector.OnGestureListener listener) {
		gestureDetector = new GestureDetector(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView) {
		return gestureDetector.onTouchEvent(event);
	}
}
