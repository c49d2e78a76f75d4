/*
 * Builds the app's settings screen from an XML preference resource and attaches an action to each
 * entry, mostly by delegating to helpers in Util, NewAppSuggester and DatabaseManager. onCreate
 * inflates the hierarchy, registers a click listener per key, and only then calls restrictOptions,
 * which fills in sync dates and removes entries that should not appear. The data sync and the
 * restore of stored stop data both ask for confirmation in an AlertDialog before anything changes.
 * Pressing back goes through a helper that may show an ad before the screen closes.
 */
package opl.tnt.donate;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DatabaseManager;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.DataSyncProcessor;
import opl.tnt.donate.util.dataSync.DataSyncSettings;

public class Preferences extends PreferenceActivity {

	/**
	 * Assigned in restrictOptions, so it is null until onCreate has reached that call.
	 */
	private PreferencesUtil prefUtil;

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Must run after addPreferencesFromResource, because every lookup here searches the inflated
	 * hierarchy by key.
	 */
	private void restrictOptions() {
		prefUtil = PreferencesUtil.instance(this.getBaseContext());
		prefUtil.setupPrefs(this);

		boolean myIsProVersion = Constants.IS_PRO;
		Preference prefUpdateTTCData = findPreference("updateTTCData");
		// Writes the last sync dates into the sync entry's summary each time the screen is
		// created.
		updateSyncDates(prefUpdateTTCData);


		// Any exception here, such as a failed cast, is swallowed so the rest of the setup still
		// runs.
		try {
			PreferenceScreen hideWallPref = ((PreferenceScreen) findPreference("mainPref"));
			if (hideWallPref != null) {
				hideWallPref.removePreference(findPreference("showWall"));
			}
		} catch (Exception err) {
		}

		// Paid builds hide the purchase entry inside the "Show Support" category; errors are
		// ignored for the same reason as above.
		if (myIsProVersion) {
			try {
				PreferenceCategory showSupportCategory = ((PreferenceCategory) findPreference("Show Support"));
				showSupportCategory.removePreference(findPreference("buy"));
			} catch (Exception e) {
			}
		}


		prefUpdateTTCData.setEnabled(true);
	}

	/**
	 * Reads both dates from DataSyncSettings and joins them with newlines, giving a summary like
	 * "Retrieve the latest routes if needed.", then "Route sync: <date>", then "Detailed sync:
	 * <date>".
	 */
	private void updateSyncDates(Preference preference) {
		DataSyncSettings settings = new DataSyncSettings(getApplicationContext());
		String summary = "Retrieve the latest routes if needed.\nRoute sync: " + settings.getDateLastSynced();
		preference.setSummary(summary + " \nDetailed sync: " + settings.getLastOccurrenceOfHeavyValidationDate());
	}

	/**
	 * Each listener below returns true to mark the click as handled. Every key must exist in the
	 * resource, since each findPreference result is used directly.
	 */
	protected void onCreate(Bundle savedInstanceState) 	{
		super.onCreate(savedInstanceState);{

			addPreferencesFromResource(R.layout.preferences);

			findPreference("aboutPref").setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Util.makeAboutDialog(Preferences.this);
					return true;
				}
			});

			findPreference("tipPref").setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Util.makeTipDialogNew(Preferences.this);
					return true;
				}
			});

			findPreference("backupFavsPref").setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Util.saveFavourites(Preferences.this);
					return true;
				}
			});

			findPreference("loadFavsPref").setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Util.loadFavourites(Preferences.this, null);
					return true;
				}
			});

			findPreference("ClearAllFavsPref").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Util.deleteAllStops(Preferences.this);
					return true;
				}
			});
			findPreference("likeFacebook").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Util.openFacebookIntent(Preferences.this);
					return true;
				}
			});
			findPreference("rateApp").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					NewAppSuggester.goToAppSore(Preferences.this);
					return true;
				}
			});
			// Sends plain text through the system chooser, so the user picks which app shares it.
			findPreference("share").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									"Check out this app that gives you TTC arrival times of buses and streetcars.\n" +
											"https://market.android.com/details?id=opl.textc");
							Preferences.this.startActivity(Intent.createChooser(shareIntent, "Transit Now Toronto"));

							return true;
						}
					});
			findPreference("goWebsite").setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent goMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("http://www.transit-app.example"));
					Preferences.this.startActivity(goMarket);
					return true;
				}
			});

			findPreference("prefPrivacyPolicy").setOnPreferenceClickListener(new OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent goMarket = new Intent(Intent.ACTION_VIEW)
					.setData(Uri.parse("http://www.transit-app.example/privacy-policy.html"));
					Preferences.this.startActivity(goMarket);
					return true;
				}
			});
			findPreference("getWatchApp").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					NewAppSuggester.goToNewAppPlayStore(Preferences.this);
					return true;
				}
			});
			// Tries the store app's market scheme first. If no activity can handle it,
			// ActivityNotFoundException sends the same package id to the web store page instead.
			findPreference("getCycleNow").setOnPreferenceClickListener(
					new OnPreferenceClickListener()
					{
						@Override
						public boolean onPreferenceClick(Preference preference)	{

							String PackageName = "com.opl.cyclenow";

							try {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse("market://details?id="
										+ PackageName));
								Preferences.this.startActivity(intent);
							} catch (ActivityNotFoundException anfe) {
								Preferences.this
								.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("https://play.google.com/store/apps/details?id="
												+ PackageName)));
							}

							return true;
						}
					});

			findPreference("buy").setOnPreferenceClickListener(
					new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							NewAppSuggester.openStorePage(Preferences.this, "opl.tnt.donate");
							return true;
						}
					});
			// Favourites are backed up through Util.saveFavs before the dialog opens. The boolean
			// it returns only picks the message shown.
			findPreference("updateTTCData").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					final boolean anyNonNullCookie = Util.saveFavs(Preferences.this);

					// Runs only on the positive button. It logs the manual sync event and then
					// deletes and re-downloads the route database.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							GoogleAnalyticsHelper.trackEvent("sync_reg_heavy_manual");
							DatabaseManager.deleteAndReDownloadNextBusDBForUI(Preferences.this);

						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(
							Preferences.this);
					builder.setTitle("Sync Stop Data");

					// A true result tells the user the favourites will be backed up. A false one
					// advises saving them first, because quitting during the sync could lose them.
					String message = anyNonNullCookie ?
							"Syncing route data can take a couple minutes. Your favourites will be backed up to local storage. Would you like to proceed?" :
								"Saving your favourites prior to syncing route data is recommended in case you quit the app too early during the sync.\n\n" +
										"Do you still want to continue with data sync?";
					builder.setMessage(message)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, dialogClickListener)
					.setNegativeButton(android.R.string.no, null).show();
					return true;
				}
			});

			findPreference("copyPremadeDB").setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Copies the bundled stop database over the current one, then broadcasts that
					// the data sync is complete so anything listening can reload. The dialog is
					// dismissed only when both steps succeed.
					DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try{
								Util.copyPremadeDB();
								DataSyncProcessor.broadcastDataSyncComplete(Preferences.this);
								dialog.dismiss();
							}
							catch (Error e) {
								CrashReporter.report(new IllegalStateException("Error thrown when copying premade."));
								Toast.makeText(Preferences.this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
							}
							catch (Exception e) {
								CrashReporter.report(e);
								Toast.makeText(Preferences.this, R.string.error_copy_premade, Toast.LENGTH_LONG).show();
							}
						}
					};

					AlertDialog.Builder builder = new AlertDialog.Builder(
							Preferences.this);
					builder.setTitle("Stop Data");
					builder.setMessage("Do you want to restore the original stop data?")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes, dialogClickListener)
					.setNegativeButton(android.R.string.no, null).show();

					return true;
				}
			});

			// Applies only to non-pro builds on newer OS versions. The listener takes the click
			// and does nothing else.
			if (!Constants.IS_PRO && Constants.OS_GT_FROYO) 
			{
				try 
				{
					Preference hiddenPref = findPreference("showWall");
					if (hiddenPref != null) 
					{
						hiddenPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) 
							{
								return true;
							}
						});
					}
				} 
				catch (Exception err) 
				{
				}
			}

			// Runs after all listeners are attached. If "buy" were removed earlier,
			// findPreference("buy") above would return null.
			restrictOptions();
			boolean isPro = Constants.IS_PRO;
		}
	}

	/**
	 * The ad helper runs first. If it throws, the catch still calls super.onBackPressed, so the
	 * screen always closes.
	 */
	@Override
	public void onBackPressed() {
		try {
			Util.MaybeShowAdmobAd(this);
			super.onBackPressed();
		} catch (Exception e) {
			super.onBackPressed();
		}
	}

}
