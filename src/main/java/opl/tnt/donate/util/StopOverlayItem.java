package opl.tnt.donate.util;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;

/**
 * A point on the legacy map: a stop, a vehicle with its direction tag, or a bare point.
 */
public class StopOverlayItem extends OverlayItem {
	private final Stop stop;
	private final String dirTag;
	private final VehicleLocation vehicle;

	public StopOverlayItem(GeoPoint point, String title, String snippet, Stop stop, String dirTag,
			VehicleLocation vehicle) {
		super(point, title, snippet);
		this.stop = stop;
		this.dirTag = dirTag;
		this.vehicle = vehicle;
	}

	public Stop getStop() {
		return stop;
	}

	public String getDirTag() {
		return dirTag;
	}

	public VehicleLocation getVehicle() {
		return vehicle;
	}
}
