/*
 * Supplies the map's info window as one layout inflated once in the constructor and reused for
 * every marker, with its title and snippet text views refilled from the marker being shown.
 * Because getInfoWindow returns a view, it replaces the whole default window frame and
 * getInfoContents is not used.
 */
package opl.tnt.donate.common.map;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import opl.tnt.donate.R;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private final View contentView;

    public CustomInfoWindowAdapter(Activity context) {
        contentView = context.getLayoutInflater().inflate(R.layout.info_window_content_station, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        ((TextView) contentView.findViewById(R.id.title)).setText(marker.getTitle());
        ((TextView) contentView.findViewById(R.id.snippet)).setText(marker.getSnippet());
        return contentView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
