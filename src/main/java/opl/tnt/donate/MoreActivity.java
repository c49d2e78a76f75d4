/*
 * Lists the subway stations from a string array resource and opens SubwayStationActivity with the
 * tapped name. showServiceAlerts runs the alerts task and showSubwayMap opens the map. Each resume
 * passes this tab's index to Util.trackTab, and back walks the shared tabTracker history to the
 * tab visited before this one.
 */
package opl.tnt.donate;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import opl.tnt.donate.subway.SubwayStationActivity;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;

/**
 * Tab 4: service alerts, the subway map and the subway stations.
 */
public class MoreActivity extends ListActivity {
	/**
	 * The index this tab reports on resume, so the shared history can lead back here.
	 */
	private static final int TAB_INDEX = 4;
	private SharedResources sharedResources;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		sharedResources = (SharedResources) getApplicationContext();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.subway_stations)));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Util.trackTab(sharedResources, TAB_INDEX);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, SubwayStationActivity.class);
		// The adapter holds the station names as plain strings, so the clicked item is the name
		// itself.
		intent.putExtra(SubwayStationActivity.KEY_SUBWAY_NAME, (String) l.getItemAtPosition(position));
		startActivity(intent);
	}

	public void showServiceAlerts(View view) {
		Util.executeAsyncTask(Util.UTIL_INSTANCE.new GetAlerts(false, this, new RemoteAppConfig()));
	}

	public void showSubwayMap(View view) {
		startActivity(new Intent(this, SubwayMap.class));
	}

	@Override
	public void onBackPressed() {
		int size = sharedResources.tabTracker.size();
		// With history [1, 4], the 4 is removed and the parent TextTCApp switches to tab 1. With
		// one entry or none there is no earlier tab, so the last entry is dropped and the
		// activity's own back runs.
		if (size >= 2) {
			sharedResources.tabTracker.remove(size - 1);
			((TextTCApp) getParent()).switchTab(sharedResources.tabTracker.get(size - 2));
		} else {
			if (size > 0) {
				sharedResources.tabTracker.remove(size - 1);
			}
			super.onBackPressed();
		}
	}
}
