/*
 * Shows one subway station screen. It reads the station name from the launching intent and adds
 * colour-inverted platform map images. Unless the name is the map legend, it starts a background
 * parse of the station's schedules when the device is online. The AsyncTask shows a progress bar,
 * parses off the UI thread, then adds one schedule block per line or shows an error toast. A click
 * handler opens the station's schedule page in a browser, and a banner ad is appended under the
 * platform images when IS_PRO is off and OS_GT_FROYO is on.
 */
package opl.tnt.donate.subway;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.R;
import opl.tnt.donate.subway.model.SubwayLineColorEnum;
import opl.tnt.donate.subway.model.SubwayLineSchedule;
import opl.tnt.donate.subway.model.SubwayLineScheduleTableRowData;
import opl.tnt.donate.subway.model.SubwayParser;
import opl.tnt.donate.subway.model.SubwayStation;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;

public class SubwayStationActivity extends Activity {

	/**
	 * Intent extra key under which the calling activity passes the station name;
	 * loadSubwayNameParamFromMoreActivity reads it back.
	 */
	public static final String KEY_SUBWAY_NAME = "KEY_SUBWAY_NAME";
	/**
	 * Assigned in onCreate before loadView, because the lookup of drawables by name needs it.
	 */
	private String packageName;
	/**
	 * Resource type passed to getIdentifier so that only drawables are matched.
	 */
	private static final String DRAWABLE = "drawable";
	/**
	 * Station name compared ignoring case; this entry gets images but no schedules, and its
	 * schedule button is hidden.
	 */
	private static final String LEGEND = "Map Legend";

	/**
	 * Some subways have weird names or have 2 lines passing through and need
	 * images representing the platforms, so their platform image names are mapped here.
	 */
	private static final Map<String, List<String>> subywayNameToPlatformFilename;
	static {
		// Keys are matched case-sensitively against the raw station name. A list is consulted only
		// when the generated single name resolves to no drawable, and its order sets the order of
		// the images.
		Map<String, List<String>> platformFilenames = new HashMap<String, List<String>>();
		platformFilenames.put("Bloor-Yonge", Arrays.asList("platform_yonge", "platform_bloor"));

		platformFilenames.put("Kennedy",
						Arrays.asList("platform_kennedy_subway", "platform_kennedy_rt"));

		platformFilenames.put("Sheppard-Yonge",	Arrays.asList("platform_sheppardyonge_sheppardline",
										"platform_sheppardyonge_yongeline"));

		platformFilenames.put("Spadina",
						Arrays.asList("platform_spadina_bloorline", "platform_spadina_spadinaline"));

		platformFilenames.put("St George",
						Arrays.asList("platform_stgeorge_bloorline", "platform_stgeorge_spadinaline"));

		//Make sure it cannot be changed
		subywayNameToPlatformFilename = Collections.unmodifiableMap(platformFilenames);
	}

	/**
	 * Each row computes one output channel; for example a red value of 200 becomes -200 + 255 =
	 * 55, while alpha passes through unchanged.
	 */
	float[] colorMatrix_Negative = {
			-1.0f, 0.0f, 0.0f, 0.0f, 255f, //Red
			0.0f, -1.0f, 0.0f, 0.0f, 255f, //Green
			0.0f, 0.0f, -1.0f, 0.0f, 255f, //Blue
			0.0f, 0.0f, 0.0f, 1.0f, 0.0f}; //Alpha

	/**
	 * Built once per activity and applied to every platform image.
	 */
	ColorFilter colorFilter_Negative = new ColorMatrixColorFilter(
			colorMatrix_Negative);
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The content view must exist before loadView and loadAd look up views in it.
		setContentView(R.layout.subway_station_activity);

		packageName = getPackageName();

		// Runs before loadAd, so the ad is added after the platform images in the same layout.
		loadView();

		loadAd();
	}

	private void loadView(){
		//Get the subway station name from the parent activity
		String subwayName = loadSubwayNameParamFromMoreActivity();

		List<Integer> drawableIds = findPlatformDrawableIds(subwayName);
		generatePlatformImageViews(drawableIds);

		if( !subwayName.equalsIgnoreCase(LEGEND) ){
			generateSchedules();
		}else{
			Button button = (Button) findViewById(R.id.subwayScheduleBtn);
			button.setVisibility(View.GONE);
		}
	}

	private void generateSchedules(){
		// Reads the name from the intent again. When the device is offline no task starts, so no
		// schedules appear and no toast is shown.
		String subwayName = loadSubwayNameParamFromMoreActivity();

		String subwayNameUrlFriendly = makeSubwayNameUrlFriendly(subwayName);
		if(Util.isOnline(this)){
			// The underscore form of the name arrives in the task as params[0].
			Util.executeAsyncTask( new ParseSubwayStation() , subwayNameUrlFriendly);
		}
	}

	/**
	 * Click handler that takes the clicked View; it shows the URL-friendly name in a toast, then
	 * opens the station page built from that name in a browser.
	 */
	public void goToSubwayScheduleSite(View view){
		String subwayName = loadSubwayNameParamFromMoreActivity();

		String subwayNameUrlFriendly = makeSubwayNameUrlFriendly(subwayName);
		Toast.makeText(this, subwayNameUrlFriendly, Toast.LENGTH_LONG).show();

		Intent browserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.ttc.ca/Subway/Stations/" + subwayNameUrlFriendly + "/station.jsp"));
		startActivity(browserIntent);
	}

    //Mock station for testing
	private SubwayStation makeFakeSubwayStation(){
		SubwayLineScheduleTableRowData subwayLineScheduleTableRowData = new SubwayLineScheduleTableRowData("First Train eastbound", "3:00am", "3:00am", "3:00am");
		List<SubwayLineScheduleTableRowData> subwayLineTimesList =  new ArrayList<>();


		subwayLineTimesList.add(subwayLineScheduleTableRowData);
		subwayLineTimesList.add(subwayLineScheduleTableRowData);


		SubwayLineSchedule subwayLineSchedule3 = new SubwayLineSchedule("SCARBOROUGH RT", 1, subwayLineTimesList, SubwayLineColorEnum.SCARBOROUGH_RT );
		SubwayLineSchedule subwayLineSchedule2 = new SubwayLineSchedule("Bloor Danforth", 1, subwayLineTimesList, SubwayLineColorEnum.BLOOR_DANFORTH);
		SubwayLineSchedule subwayLineSchedule1 = new SubwayLineSchedule("Yonge Spadina", 1, subwayLineTimesList, SubwayLineColorEnum.YONGE_UNIVERSITY_SPADINA);
		SubwayLineSchedule subwayLineSchedule = new SubwayLineSchedule("Shepphard", 1, subwayLineTimesList, SubwayLineColorEnum.SHEPPHARD);
		List<SubwayLineSchedule> subwayLineScheduelList = new ArrayList<>();
		subwayLineScheduelList.add(subwayLineSchedule3);
		subwayLineScheduelList.add(subwayLineSchedule2);
		subwayLineScheduelList.add(subwayLineSchedule1);
		subwayLineScheduelList.add(subwayLineSchedule);


		return new SubwayStation("Some station", subwayLineScheduelList);


	}
	/**
	 * onPreExecute shows the progress bar on the UI thread, doInBackground parses off the UI
	 * thread, and onPostExecute updates the views back on the UI thread.
	 */
	private class ParseSubwayStation extends AsyncTask<String, Void, SubwayStation>{

		private ProgressBar scheduleLoadProgressBar;

		@Override
		protected SubwayStation doInBackground(String... params) {
			SubwayParser subwayParser = new SubwayParser();
			SubwayStation subwayStation = null;
			// Any exception is logged and leaves the result null, which onPostExecute reports with
			// a toast.
			try{
				subwayStation = subwayParser.parseSubwayStation(params[0]);
			}catch (Exception e) {
				Log.e("ParsingSubway", "There was an error parsing the subway station", e);
			}
			Log.i("ParsingSubway", params.toString());
			return subwayStation;
		}

		@Override
		protected void onPostExecute(SubwayStation result) {
			if(result!=null){
				loadSubwayStation(result);
				// The button text changes only on success.
				Button button = (Button) findViewById(R.id.subwayScheduleBtn);
				button.setText("Schedule Source");
			} else {
				Toast.makeText(SubwayStationActivity.this, "Unable to load the schedules.", Toast.LENGTH_LONG).show();
			}
			// Hides the bar in both outcomes; the field is set in onPreExecute, which runs first.
			scheduleLoadProgressBar.setVisibility(View.GONE);

		}

		private void loadSubwayStation(SubwayStation subwayStation){
            LinearLayout scheduleLayout = (LinearLayout)findViewById(R.id.scheduleLayout);

            // One schedule block per line, appended in list order after any existing children.
            for(SubwayLineSchedule subwayLineSchedule : subwayStation.getSubwaySchedules() ){
                SubwayLineScheduleLayout subwayLineScheduleLayout = new SubwayLineScheduleLayout(SubwayStationActivity.this, subwayLineSchedule);
                scheduleLayout.addView(subwayLineScheduleLayout);
            }
		}

		@Override
		protected void onPreExecute() {
			scheduleLoadProgressBar = (ProgressBar)findViewById(R.id.subwayScheduleProgressBar);
			scheduleLoadProgressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * For example " St George " becomes "St_George"; trimming first keeps edge spaces from turning
	 * into underscores, and only spaces are replaced.
	 */
	private String makeSubwayNameUrlFriendly(String subwayName){
		return subwayName.trim().replace(" ", "_");
	}
	private void generatePlatformImageViews(List<Integer> drawableIds){
		//Created it one time
		final LinearLayout.LayoutParams layoutParams =
				new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout platformImagesLayout = (LinearLayout)findViewById(R.id.platformMapsLayout);

		// An empty list adds nothing, leaving the layout without images.
		for(int drawableId : drawableIds){
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(layoutParams);
			imageView.setImageResource(drawableId);

			//Dynamically make it negative(white to black)
			imageView.getDrawable().setColorFilter(colorFilter_Negative);

			platformImagesLayout.addView(imageView);
		}

	}
	/**
	 * Finds the platform drawables by the generated name, falling back to the name map.
	 */
	private List<Integer> findPlatformDrawableIds(String subwayName){
		List<Integer> platformDrawableIds = new ArrayList<>();

		// For example "St George" becomes "platform_stgeorge".
		String platformName = generatePlatformName(subwayName);
		int imageResourceId = getResources().getIdentifier(platformName, DRAWABLE,
				packageName);

		// getIdentifier returns 0 when no resource matches, so values below 1 mean the generated
		// name was not found.
		if(imageResourceId < 1){
			List<String> platformFilenames = subywayNameToPlatformFilename.get(subwayName);
			// Names missing from the map give an empty list, so no images are shown.
			if(platformFilenames!=null){
				for( String platformFilename : platformFilenames ){
					int drawableId = getResources().getIdentifier(platformFilename, DRAWABLE, packageName);
					platformDrawableIds.add(Integer.valueOf(drawableId));
				}
			}

		}else{
			platformDrawableIds.add( Integer.valueOf(imageResourceId) );
		}

		return platformDrawableIds;
	}

	private void loadAd(){
		//Only show ads in the free version on newer Android versions
		if(!Constants.IS_PRO && Constants.OS_GT_FROYO){
			// The ad goes into the platform image layout, after the images added by loadView.
			LinearLayout platformImagesLayout = (LinearLayout)findViewById(R.id.platformMapsLayout);
			// The cast needs the application context to be SharedResources, which supplies the
			// shared ad request.
			SharedResources sharedResources = (SharedResources)getApplicationContext();
			AdView adView = new AdView(this);
			adView.setAdUnitId("YOUR_AD_UNIT_ID");
			adView.setAdSize(AdSize.SMART_BANNER);
			platformImagesLayout.addView(adView);
			adView.loadAd(sharedResources.getAdRequest());
		}
	}
	/**
	 * Finds the stations that have no platform map.
	 */
	private List<String> findMissingSubwayPlatforms(){
		// Runs every name in the subway_stations array resource through the same lookup as the
		// screen and collects those that yield no ids.
		List<String> missingPlatformSubwayNames = new ArrayList<String>();
		String[] subwayNames = getResources().getStringArray(R.array.subway_stations);
		for(String subwayName : subwayNames){
			List<Integer> platformDrawableIds = findPlatformDrawableIds(subwayName);
			if(platformDrawableIds==null || platformDrawableIds.isEmpty()){
				missingPlatformSubwayNames.add(subwayName);
			}
		}

		missingPlatformSubwayNames.size();

		return missingPlatformSubwayNames;
	}

	private String generatePlatformName(String subwayName){
		// "\\s" strips all whitespace, unlike makeSubwayNameUrlFriendly, which turns spaces into
		// underscores; for example "Bloor-Yonge" becomes "platform_bloor-yonge".
		return "platform_" + subwayName.toLowerCase().replaceAll("\\s", "");
	}

	private String loadSubwayNameParamFromMoreActivity(){
		// Expects the launching intent to carry the KEY_SUBWAY_NAME extra; it is read again on
		// each call rather than stored.
		Bundle extras = getIntent().getExtras();
		return extras.getString(KEY_SUBWAY_NAME);
	}
}
