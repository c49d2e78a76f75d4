/*
 * Shows an image through one Matrix that a single finger pans and a pinch scales. Every touch goes
 * first to the ScaleGestureDetector. Its onScale keeps the running zoom between 1 and maxZoom and
 * scales the matrix about the fingers' focus. The touch listener pans by the finger's movement
 * only while no pinch is in progress, and it keeps last as the start point of the next move.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * An image that a finger drags and two fingers zoom, from its fitted size up to the maximum zoom.
 */
public class TouchImageView extends ImageView {
	private final Matrix matrix = new Matrix();
	private final PointF last = new PointF();
	private final ScaleGestureDetector scaleDetector;
	private float maxZoom = 3f;
	private float zoom = 1f;

	public TouchImageView(Context context) {
		super(context);
		setClickable(true);
		// With the MATRIX scale type the image is placed by the matrix alone, so the postScale and
		// postTranslate calls below are what move it.
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				// The factor is recomputed from the clamped zoom so the matrix never goes past the
				// limits. For example, zoom 2.5 with maxZoom 3 and a factor of 1.5 gives next = 3
				// and an applied factor of 1.2.
				float next = Math.max(1f, Math.min(maxZoom, zoom * factor));
				factor = next / zoom;
				zoom = next;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				scaleDetector.onTouchEvent(event);
				switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					last.set(event.getX(), event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					// During a pinch the moves belong to the scale, so panning is held back to
					// keep the two from fighting.
					if (!scaleDetector.isInProgress()) {
						matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
						setImageMatrix(matrix);
					}
					// last is updated even during a pinch, so the first pan after it does not jump
					// by the whole pinch distance.
					last.set(event.getX(), event.getY());
					break;
				}
				// Returning true claims the gesture, so the later move events of the same touch
				// arrive here.
				return true;
			}
		});
	}

	/**
	 * A limit below the current zoom takes effect on the next pinch step, which scales the image
	 * down to the new limit.
	 */
	public void setMaxZoom(float maxZoom) {
		this.maxZoom = maxZoom;
	}
}
