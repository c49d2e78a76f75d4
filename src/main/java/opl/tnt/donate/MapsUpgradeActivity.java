/*
 * Shows a screen that suggests the newer transit app for maps, and lets the user download it while
 * saving their favourites. Back presses move through the parent TextTCApp's tabs using tabTracker
 * in SharedResources, which lists visited tabs in order.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import opl.textc.R;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;

public class MapsUpgradeActivity extends Activity {
	private SharedResources sharedResources;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_maps);

		sharedResources = (SharedResources)this.getApplicationContext();
		
		GoogleAnalyticsHelper.trackEvent("view_upgrade_maps_activity");
	}

	// handle the back button to be able to go from a screen to another
	@Override
	public void onBackPressed() {
		try {
			int trackerLength = sharedResources.tabTracker.size();

			// With fewer than two tabs tracked there is no earlier tab, so any last entry is
			// dropped and the default back action runs; otherwise the last entry is removed and
			// the previous tab is shown. Any exception also falls back to the default.
			if(sharedResources.tabTracker == null || trackerLength < 2)
			{
				if(trackerLength > 0){
					sharedResources.tabTracker.remove(trackerLength - 1);
				}
				super.onBackPressed();
			}
			else {
				sharedResources.tabTracker.remove(trackerLength - 1);
				((TextTCApp) this.getParent()).switchTab(sharedResources.tabTracker.get(sharedResources.tabTracker.size() - 1));
			}
		} catch (Exception ex) {
			super.onBackPressed();
		}
	}

	public void downloadTransitNow(View v) {
		GoogleAnalyticsHelper.trackEvent("dl_new_tn_from_legacy_maps");

		NewAppSuggester.goToNewAppPlayStore(this);
		Util.saveFavs(this);
	}
}
