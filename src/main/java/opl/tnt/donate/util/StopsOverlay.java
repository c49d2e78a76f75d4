/*
 * Holds the stop or vehicle points of one ItemizedOverlay on the legacy map, draws each with the
 * single marker, and answers taps on them. Points enter through addOverlay and leave all at once
 * through deleteAllStops. Each change calls populate so the base class reads size and createItem
 * again. createItem returns the list entries in order, so the index the base class passes to onTap
 * is a position in items. A tapped stop opens the map details dialog, and in a vehicle overlay a
 * tapped vehicle shows a short toast.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;

import java.util.ArrayList;

import opl.tnt.donate.TextTCApp;

/**
 * Stops or vehicles on the legacy map, each drawn with the overlay's marker. A tapped stop opens
 * its details dialog; a tapped vehicle shows its route and ID.
 */
public class StopsOverlay extends ItemizedOverlay<StopOverlayItem> {
	private final ArrayList<StopOverlayItem> items = new ArrayList<StopOverlayItem>();
	private final Drawable marker;
	private final Context context;
	private final TextTCApp ttcApp;
	private final boolean isVehicleOverlay;
	private boolean drawTextTitle = false;
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public StopsOverlay(Drawable defaultMarker, Context context, TextTCApp ttcApp, boolean isVehicleOverlay) {
		// boundCenterBottom sets the marker's bounds so its bottom centre sits at the origin; draw
		// depends on those bounds when it moves the canvas origin to each point.
		super(boundCenterBottom(defaultMarker));
		this.marker = defaultMarker;
		this.context = context;
		this.ttcApp = ttcApp;
		this.isVehicleOverlay = isVehicleOverlay;
		textPaint.setTextSize(24f);
		// Populating while the list is empty lets the base class start from a size of 0 before any
		// item is added.
		populate();
	}

	public void addOverlay(StopOverlayItem item) {
		items.add(item);
		populate();
	}

	/**
	 * Lets callers make the base class read the current items again without changing them.
	 */
	public void populateNow() {
		populate();
	}

	public void deleteAllStops() {
		items.clear();
		populate();
	}

	/** Stop names are written beside the markers when set, as on the nearby view. */
	public void setDrawTextTitle(boolean drawTextTitle) {
		this.drawTextTitle = drawTextTitle;
	}

	@Override
	protected StopOverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// One Point is reused for every item, because toPixels overwrites its x and y each time.
		Point at = new Point();
		for (StopOverlayItem item : items) {
			mapView.getProjection().toPixels(item.getPoint(), at);
			// The marker's bounds are relative to the origin, so the canvas is moved to the
			// point's pixels for the draw and restored before the next item.
			canvas.save();
			canvas.translate(at.x, at.y);
			marker.draw(canvas);
			canvas.restore();
			if (drawTextTitle && item.getTitle() != null) {
				// The title starts half a marker width right of the point, at the marker's right
				// edge, on the point's baseline. For example, a 40 px wide marker at x = 100 puts
				// the text at x = 120.
				canvas.drawText(item.getTitle(), at.x + marker.getIntrinsicWidth() / 2f, at.y, textPaint);
			}
		}
	}

	@Override
	protected boolean onTap(int index) {
		// The index is a position in items, because createItem serves the base class from the same
		// list.
		StopOverlayItem item = items.get(index);
		if (item.getStop() != null) {
			Util.makeDetailsDialogForMap(context, item.getStop(), ttcApp);
		} else if (isVehicleOverlay && item.getVehicle() != null) {
			Toast.makeText(context, item.getTitle() + " " + item.getSnippet() + ": vehicle "
					+ item.getVehicle().getId(), Toast.LENGTH_SHORT).show();
		} else {
			// Returning false leaves the tap unhandled, so the map can act on it.
			return false;
		}
		return true;
	}
}
