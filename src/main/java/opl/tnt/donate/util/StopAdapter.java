/*
 * Binds a mixed list of route titles and stops into two row layouts, and ListView recycles each
 * type separately. Title rows show their text and take no clicks. Stop rows show a name and a
 * route line and wire the two shortcut buttons to that row's stop. The shortcut flags, the
 * favourites flag and the preference helper are fixed at construction.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import opl.tnt.donate.R;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.stoplist.SectionItem;

/**
 * Rows of the Favourites and Nearby lists: a route title row, or a stop row with its name, its
 * route and direction, and two shortcut buttons that the shortcut setting can hide. The left one
 * shows all routes at the stop, the right one shows the stop on the map.
 */
public class StopAdapter extends BaseAdapter {
	private static final int TYPE_STOP = 0;
	private static final int TYPE_ROUTE_TITLE = 1;

	private final Context context;
	private final ArrayList<Item> items;
	private final PreferencesUtil prefUtil;
	private final boolean leftShortcutEnabled;
	private final boolean rightShortcutEnabled;
	/**
	 * Only in favourites can a stop's custom name replace its own.
	 */
	private final boolean isFavourites;
	private final TextTCApp ttcApp;
	private final LayoutInflater inflater;

	public StopAdapter(Context context, ArrayList<Item> items, SharedResources sharedResources, boolean isOnline,
			PreferencesUtil prefUtil, boolean leftShortcutEnabled, boolean rightShortcutEnabled, boolean isFavourites,
			TextTCApp ttcApp) {
		this.context = context;
		this.items = items;
		this.prefUtil = prefUtil;
		this.leftShortcutEnabled = leftShortcutEnabled;
		this.rightShortcutEnabled = rightShortcutEnabled;
		this.isFavourites = isFavourites;
		this.ttcApp = ttcApp;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// With two types, ListView hands getView only a recycled row built for the same type, so
		// the casts and findViewById calls below match the layout.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).isRouteTitle() ? TYPE_ROUTE_TITLE : TYPE_STOP;
	}

	@Override
	public boolean isEnabled(int position) {
		// Title rows are disabled, so tapping them reaches no item click listener.
		return !items.get(position).isRouteTitle();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item item = items.get(position);
		if (item.isRouteTitle()) {
			TextView title = (TextView) (convertView != null ? convertView
					: inflater.inflate(R.layout.list_item_route_title, parent, false));
			title.setText(((SectionItem) item).getTitle());
			return title;
		}
		View row = convertView != null ? convertView : inflater.inflate(R.layout.list_item_stop_row, parent, false);
		final Stop stop = (Stop) item;
		// Outside favourites, or when Util.IsNullOrEmpty holds for the custom name, the stop's own
		// name is shown.
		String name = isFavourites && !Util.IsNullOrEmpty(stop.getCustomName()) ? stop.getCustomName() : stop.getName();
		((TextView) row.findViewById(R.id.stop_row_name)).setText(name);
		((TextView) row.findViewById(R.id.stop_row_route)).setText(stop.getRouteTag() + " " + stop.getDirection());

		ImageButton left = (ImageButton) row.findViewById(R.id.stop_row_left_shortcut);
		// GONE rather than INVISIBLE, so a hidden button leaves no gap in the row.
		left.setVisibility(leftShortcutEnabled ? View.VISIBLE : View.GONE);
		// Listeners are set again on every bind because a recycled row still holds the listeners
		// for the stop it showed before.
		left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.startSimilarStopActivity(context, stop);
			}
		});
		ImageButton right = (ImageButton) row.findViewById(R.id.stop_row_right_shortcut);
		right.setVisibility(rightShortcutEnabled ? View.VISIBLE : View.GONE);
		right.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Util.plotMapWithChoice(context, stop, prefUtil, ttcApp);
			}
		});
		return row;
	}
}
