// Stand-in for the old Google Maps add-on (a map renderer is not rebuilt): a list of marked points;
// a tap near one of them (within its marker's size) calls onTap(index).
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private static final int MIN_HIT_PX = 24;
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    public static Drawable boundCenterBottom(Drawable d) {
        d.setBounds(-d.getIntrinsicWidth() / 2, -d.getIntrinsicHeight(), d.getIntrinsicWidth() / 2, 0);
        return d;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0; i < size(); i++) {
            items.add(createItem(i));
        }
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    /**
     * A hit is a square of at least 24 px round each point, last item first, and markers are never
     * drawn; the add-on draws them and hit-tests their bounds.
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        int hit = Math.max(MIN_HIT_PX, defaultMarker == null ? 0 : defaultMarker.getIntrinsicWidth() / 2);
        for (int i = items.size() - 1; i >= 0; i--) {
            Point at = projection.toPixels(items.get(i).getPoint(), null);
            if (Math.abs(at.x - tap.x) <= hit && Math.abs(at.y - tap.y) <= hit) {
                return onTap(i);
            }
        }
        return false;
    }
}
