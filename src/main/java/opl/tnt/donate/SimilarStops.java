package opl.tnt.donate;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.pred.DirectionP;
import opl.tnt.donate.pred.PredictionP;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;

/**
 * Shows predictions for all stops that are similar to the same master stop ID
 * selected, providing the option to see more predictions per stop or to map
 * each stop.
 * 
 *
 */
public class SimilarStops extends ListActivity {
	// used for auto refresh
	protected static final int refreshTime = 15; // seconds
	/** Handler used to schedule the auto refresh **/
	private Handler m_handler;

	private ArrayList<Stop> similarStops;
	private EfficientAdapter adap;
	/**
	 * Each instance has its own; onCreate resets it. getCount and getItem read it, while getView
	 * reads similarStops, so both must always be replaced together.
	 */
	private String[] data = new String[0];
	private Context thisContext = this;
	TextView descTxt = null;
	/** Stop selected that all predictions are for **/
	private Stop masterStop;
	/** 
	 * If an unknown stop ID triggers this screen, this recognizes so that
	 * the data is displayed properly. 
	 * If false, stop Tag and ID (making up a stop) are used to validate the
	 * predictions, otherwise only stop ID is used.
	 **/
	private boolean inStopIDMode = false;
	/**
	 * Progress bar displayed while getting predictions
	 */
	private ProgressBar pb;

	private Button btnPredSwitcher;
	private SharedResources sharedResources;
	private static final int MAX_RETRIES = 3;
	private int attempts;

	// Fetches predictions and schedules the next refresh
	Runnable m_statusChecker = new Runnable()
	{
		@Override
		public void run() {
			try {
				// The task only starts here; the next run is posted at once, 15 * 1000 = 15000 ms
				// later, not after the fetch finishes. If anything throws, nothing is reposted and
				// the auto-refresh loop ends.
				Util.executeAsyncTask(new GetPredictionsAll(), new Void[0]);
				m_handler.postDelayed(m_statusChecker, refreshTime * 1000);
			} catch(Exception e) { } //whatever, stop checking
		}
	};

	private void hidePB() {
		pb.setVisibility(View.GONE);
		
	}

	private void showPB() {
		pb.setVisibility(View.VISIBLE);
		
	}

	/** 
	 * Auto-refresh is connected in onResume
	 */
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Main method called to setup all UI components
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.similar_stops);

		// Requires the application class to be SharedResources; it holds the prediction cache
		// reused across fetches.
		sharedResources = (SharedResources) getApplicationContext();

		descTxt = (TextView) this.findViewById(R.id.txtFavedMsgWarning);
		btnPredSwitcher = (Button) this.findViewById(R.id.btnPredSwitcher);

		similarStops = new ArrayList<Stop>();
		// Clears rows left in the static array by an earlier instance before the adapter is
		// attached.
		data = new String[0]; // put nothing
		m_handler = new Handler();

		// Preference setup failures are ignored here; onResume repeats the setup without a guard.
		try {
			prefUtil = PreferencesUtil
					.instance(getBaseContext());
			prefUtil.setupPrefs(this);
		} catch (Exception e) {
		}

		adap = new EfficientAdapter(this);
		setListAdapter(adap);

		// Also assigns the progress bar that showPB and hidePB use. masterStop stays null when
		// there are no extras, and startRepeatingTask then never starts a fetch.
		extractMasterStop();
	}

	/**
	 * Uses intent extras to extract the stop used to fetch all predictions
	 */
	private void extractMasterStop()
	{
		Bundle extras = getIntent().getExtras();
		try {
			pb = (ProgressBar) findViewById(R.id.similarStopsPB);
			if (extras != null) {
				String ID = "";
				// get selected stop details via saved tags either via
				// stop table lookup or passed from ID list
				String stopTag = extras.getString("stopTag");
				// A non-empty stopTag means a known stop, matched by tag and route. Otherwise only
				// the stop ID is used, and rows are not matched against the master by tag.
				if (stopTag != null && !stopTag.equals("")) {
					String routeTag = extras.getString("routeTag");
					masterStop = Util.dh.selectStopRouteTag(stopTag, routeTag);
					inStopIDMode = false;
				} else {
					inStopIDMode = true;
					ID = extras.getString("stopID");
					ArrayList<Stop> temp = Util.dh.selectStopsOnStopIDByInt(ID);
					if (temp != null && temp.size() > 0) {
						// Several stops can share one ID; the first row returned becomes the
						// master.
						masterStop = temp.get(0); // just take first one
					} else {
						Toast.makeText(this, ID + " is not a valid stop ID, please try again.", Toast.LENGTH_SHORT).show();
						finish();
					}
					
				}
				TextView similarStopsHeader = (TextView) this.findViewById(R.id.txtSimilarStopsHeader);
				similarStopsHeader.setText(masterStop.getName());
			} 
		}
		catch (Exception e) {
			// errors in getting or doing view stuff
			this.finish();
		}
		
		// Logged for crash reports so a later failure shows which stop was open.
		if (masterStop != null) {
			CrashReporter.log(String.format("Master stop id %s stopTag %s routeTag %s",
					masterStop.getStopId(),
					masterStop.getTag(),
					masterStop.getRouteTag()));
		} else {
			CrashReporter.log("Master stop was null");
		}
	}

	/**
	 * Predictions fetched for the master stop
	 */
	Vector<PredictionsP> listOfPredictions = null; 
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// get updated options
		prefUtil = PreferencesUtil
				.instance(getBaseContext());
		prefUtil.setupPrefs(this);
		// Refresh restarts in onResume, since onPause and onStop both cancel it.
		forceRefresh();
	}

	/**
	 * Closes current screen
	 * @param view
	 */
	public void closeSimilarStops(View view)
	{
		Util.MaybeShowAdmobAd(this);
		finish();
	}
	
	public void manualRefresh(View view)
	{
		forceRefresh();
	}

	/** Used to switch between clock/real time and countdown/more less mode **/
	static final String CLOCK_MODE = "View More";
	static final String COUNTDOWN_MODE = "View Less";

	/**
	 * Switches between clock/real time and countdown/more-less mode by
	 * setting userPref and refreshing predictions
	 * @param view
	 */
	public void switchPredMode(View view)
	{
		// switch to true if in countdown mode, otherwise false
		prefUtil.editClockTime(!btnPredSwitcher.getText().toString().equals(COUNTDOWN_MODE)); 
		// Refetching rebuilds the rows and the button label under the new preference.
		forceRefresh();
	}

	/**
	 * Sets image button of favourite accordingly
	 * @param selStop
	 * @param btnFav
	 */
	private void checkIfStopIsFav(Stop selStop, Button btnFav) {
		if(selStop != null)
		{
			if(Util.dh.isFavourited(selStop))
				btnFav.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.addstopyellow));
			else
				btnFav.setBackgroundDrawable(this.getResources().getDrawable(
						R.drawable.addstopwhite));
		}
	}

	/**
	 * Adds the stop to (or removes it from) favourites with a prompt and updates the button
	 * @param selStop
	 * @param btnFav
	 */
	public void addToFav(Stop selStop, Button btnFav) {			
		if(selStop != null)
		{
			// A stop already in favourites is removed, otherwise added.
			boolean remove = Util.dh.isFavourited(selStop);
			Util.addFavouriteWithPrompt(remove, this, selStop, btnFav);
			checkIfStopIsFav(selStop, btnFav);
		}		
	}

	/**
	 * Starts auto-refresh at set refresh interval
	 */
	void startRepeatingTask()
	{	
		// Without a master stop there is nothing to fetch, so no refresh is scheduled.
		if(masterStop != null)
			m_statusChecker.run();
	}
	// end auto-refresh stuff 

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopRepeatingTask();
	}

	@Override
	protected void onStop() {
		super.onStop();
		stopRepeatingTask();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopRepeatingTask();
	}

	void stopRepeatingTask() {
		// Cancels only the pending post. A fetch already running still finishes and updates the
		// screen.
		m_handler.removeCallbacks(m_statusChecker);
	}

	/**
	 * Convenience method to stop and start timer to force refresh
	 */
	private void forceRefresh() {
		// Cancelling first keeps a single refresh chain. Without it each call would add another
		// 15-second loop.
		stopRepeatingTask();
		startRepeatingTask();
	}

	/**
	 * Each run builds fresh tempStops and tempData off the UI thread. They are only swapped into
	 * the adapter's data in onPostExecute.
	 */
	private class GetPredictionsAll extends AsyncTask<Void, Void, Void> {
		String offLineWarning = null;
		ArrayList<Stop> tempStops;
		String tempData[];

		public GetPredictionsAll()
		{
			tempStops = new ArrayList<Stop>();
		}

		@Override
		protected void onPreExecute() {
			showPB();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// listOfPredictions is a field of the activity, shared by every run of this task, so
			// it is cleared before each fetch.
			listOfPredictions = null;
			if(Util.isOnline(SimilarStops.this)) {
				int attempt = 0;
				// Up to MAX_RETRIES (3) rounds. Each round queries by stop ID, then by route and
				// stop tag if that came back empty. The loop stops at the first non-empty result.
				while((listOfPredictions == null || listOfPredictions.size() < 1) 
						&& attempt < MAX_RETRIES) {
					listOfPredictions = Util
							.getAllPredictions(masterStop.getStopId());
					Log.i("SimilarStops", attempt + "/" + MAX_RETRIES);
					attempt++;
					// if no predictions returned, try different method
					if (listOfPredictions == null || listOfPredictions.isEmpty()) {
						listOfPredictions = Util.getAllPredictionsWithoutStopId(
								masterStop.getRouteTag(), 
								masterStop.getTag());
					}
				}
			} else {
				getCachedData();
			}

			// caching the data
			if(Util.isOnline(SimilarStops.this) && containsData(listOfPredictions))
			{
				// Only a live, non-empty result is cached, keyed by stop ID and stamped with the
				// current time.
				sharedResources.savedPredictionsSimilarStops = listOfPredictions;
				sharedResources.cachedStopID = masterStop.getStopId();
				sharedResources.cachedTime = Util.getCurrentTimeStamp();
			}
			else {
				// Any empty result, online or offline, falls back to the cache. This also sets
				// offLineWarning, which is toasted later.
				getCachedData();
			}

			// Produces one row per direction of every PredictionsP. Zero predictions give zero
			// rows.
			unloadPredictionData();

			// Display strings parallel to tempStops, index for index. Their length is the list
			// count.
			tempData = new String[tempStops.size()]; 
			for(int i = 0; i < tempData.length; i++)
				tempData[i] = tempStops.get(i).getDirectionDetailedActual();
			
			return null;
		}
		
		/**
		 * Unloads predictions into similar stop list
		 */
		private void unloadPredictionData() {
			// load prediction data
			if (listOfPredictions != null) 
			{
				// masterstop set, loop through possible combos			
				for (PredictionsP curr : listOfPredictions) {
					Vector<DirectionP> dirList = curr.getDirections();
					if(dirList != null)
						for (DirectionP currDir : dirList) {
							// The row keeps the master's ID, name and direction. Its stop tag and
							// route come from the prediction, and can differ from the master's.
							Stop newStop = new Stop();
							
							//put all shared attributes of master
							newStop.setStopId(masterStop.getStopId());
							newStop.setName(masterStop.getName());
							newStop.setTag(curr.getStopTag());
							newStop.setDirection(masterStop.getDirection());
							newStop.setRouteTag(curr.getRouteTag());
							//shorten to display better, but keep native in another field
							newStop.setDirectionDetailed(Direction
									.shortenDir(currDir.getTitle()));
							newStop.setDirectionDetailedNet(currDir.getTitle());
							newStop.setPredictions(currDir.getPredictions());
							try {
								// The dir tag is taken from the first prediction. With no
								// predictions the exception is swallowed and the dir tag stays
								// unset.
								newStop.setDirTagNet(((PredictionP) currDir.getPredictions().get(0)).getDirTag());
							}catch (Exception e) {}
							
							tempStops.add(newStop);
						}
				}
			}
		}

		/**
		 * True only for a non-null, non-empty list whose first element is non-null.
		 */
		private boolean containsData(
				Vector<PredictionsP> listOfPredictions2) {
			if (listOfPredictions2 == null) {
				return false;
			}
			if (listOfPredictions2.size() == 0) {
				return false;
			}
			boolean hasData = false;
			try {
				if (listOfPredictions2.get(0) != null) {
					hasData = true;
				}
			} catch (Exception e) {
			}
			return hasData;
		}

		/**
		 * Checks the local app cache to return predictions, as defined in 
		 * SharedResource
		 */
		private void getCachedData() {
			// The cache is used only when it was saved for this same stop ID. Otherwise
			// listOfPredictions is left unchanged and only a warning is set.
			if (sharedResources.savedPredictionsSimilarStops != null) {
				if (sharedResources.cachedStopID != null) {
					if (sharedResources.cachedStopID.equals(
							masterStop.getStopId())
							) {
						listOfPredictions = sharedResources
								.savedPredictionsSimilarStops;
						offLineWarning = "Using cached predictions.";
					} else {
						// stop id wasn't cached
						offLineWarning = "You didn't cache this stop "
								+ masterStop.getStopId() + ", you cached stop with ID "
								+ sharedResources.cachedStopID;
					}
				} else {
					// no cached stop, fail safe
					offLineWarning = "You didn't cache this stop " + masterStop.getStopId();
				}
			} else {
				// cached predictions never stored
				offLineWarning = "Could not find a cached prediction.";
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			if(offLineWarning != null)
				Toast.makeText(SimilarStops.this, offLineWarning, Toast.LENGTH_SHORT).show();

			// With no predictions the pending refresh is cancelled. Only a manual refresh, a mode
			// switch or onResume restarts it.
			if(listOfPredictions == null || listOfPredictions.size() < 1)
			{
				Toast.makeText(SimilarStops.this, "Unable to retrieve arrival times. Ensure your internet connection is up and try again later.", Toast.LENGTH_LONG).show();
				stopRepeatingTask();
			}

			// Swapped together so the adapter's count (data) and row lookups (similarStops) agree.
			similarStops = tempStops;
			data = tempData;

			// setting headers
			String cachedTime = sharedResources.cachedTime != null ? sharedResources
					.cachedTime : Util.getCurrentTimeStamp();
			
			if (listOfPredictions == null || listOfPredictions.size() < 1 ||
					tempData.length == 0) {
				descTxt.setText(Html
						.fromHtml("<b>Unable to find predictions for stop ID "
								+ masterStop.getStopId()
								+ "</b><br><br>Nextbus service (3rd party provider of real-time bus predictions) may temporarily be unavailable or this stop is not currently in service.<br><br><small>Please try later.</small>"));

			} else {
				
				descTxt.setText(Html.fromHtml("<b>Last Updated</b>: "
						+ cachedTime + " for stop <b>"
						+ masterStop.getStopId() +"</b>"));

			}
		
			btnPredSwitcher.setText(getSwitcherText());

			hidePB();
			// Reattaching the adapter makes the list redraw from the swapped data.
			setListAdapter(adap);
		}
		
		private CharSequence getSwitcherText() {
			return prefUtil.isClockTime() ? COUNTDOWN_MODE : CLOCK_MODE;
		}
	}
	
	private PreferencesUtil prefUtil;
	public class EfficientAdapter extends BaseAdapter implements Filterable { 
		private LayoutInflater mInflater;
		private Bitmap mIcon1;
		private Context context;
		
		public EfficientAdapter(Context context) { 
			// Cache the LayoutInflate to avoid asking for a new one each time. 
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		// Make a view to hold each row. 
		@Override
		public View getView(int position, View convertView, 
				ViewGroup parent) { 
			// A ViewHolder keeps references to children views to avoid 
			// unneccessary calls to findViewById() on each row. 
			ViewHolder holder; 
			
			Stop currStop = null;
			// Guards against a position past the end of similarStops, which getCount cannot
			// prevent because it counts data.
			if(similarStops != null && !similarStops.isEmpty() && position < similarStops.size()) {			
				currStop = similarStops.get(position);
			} else {
				CrashReporter.report(new IllegalStateException("SimilarStops adapter has index out of bounds error."));
				if (context instanceof Activity) {
					NewAppSuggester.suggestNewApp(
							"Whoops, there was an error trying to show your predictions. "
							+ "Please try again or contact support for help."
							+ "<br><br>However, we highly recommend updating to the new and improved Transit Now app?",
							(Activity) context);
				}
				// Returns an unbound row with no ViewHolder tag.
				return mInflater.inflate(R.layout.similar_stops_item_content, null);
			}
				
			// When convertView is not null, we can reuse it directly, there is 
			// no need to reinflate it. We only inflate a new View when the 
			// convertView supplied by android is null. 
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.similar_stops_item_content, null); 

				// Creates a ViewHolder and store references to the TextView and Button widgets.  
				holder = new ViewHolder(); 
				holder.topLine = (TextView) convertView.findViewById(R.id.txtDirDetailedSimilar);
				holder.bottomLine = (TextView) convertView.findViewById(R.id.txtTimesS); 
				holder.btnFav = (Button) convertView.findViewById(R.id.btnFavSimilarS);
				holder.btnViewVehicles = (Button) convertView.findViewById(R.id.btnMapVehicle);

				// The tag can be any Object, this just happens to be the ViewHolder instance. 
				convertView.setTag(holder); 
			} else { 
				// Get the ViewHolder back to get fast access to the TextView and Button widget. 
				holder = (ViewHolder) convertView.getTag(); 
			} 
			
			// Listeners are reset on every bind because a recycled row still holds the previous
			// stop.
			setListeners(convertView, holder, currStop);

			// Bind the data in each TextView. 
			holder.topLine.setText(setDirDetailedText(masterStop, currStop));
			// Times render as clock times or countdowns depending on the user preference.
			holder.bottomLine.setText(Html.fromHtml(currStop.getTimes(false, prefUtil.isClockTime()).toString()));
			
			// mark as fav if needed
			checkIfStopIsFav(currStop, holder.btnFav);
			return convertView; 
		}
		
		/**
		 * Listens for user click on a view (eg. by direction)
		 */
		private void setListeners(View convertView, final ViewHolder holder,
				final Stop currStop) {
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(currStop == null) {
						return;
					}
					// (view) curr stop needs swapping because contains direction title only
					// master stop includes entire direction info
					Stop origStop = Util.dh.selectStopRouteTag(currStop.getTag(), currStop.getRouteTag());
					if(origStop != null)
					{
							origStop.setDirectionDetailedNet(currStop.getDirectionDetailedNet(false));
							
							Util.showWarningAboutDirections(currStop, origStop.getDirectionDetailed(), Util.CONTEXT, prefUtil);
							//close current, load & open actual stop in Find
							if(Util.CONTEXT != null)
								Util.ShowStopInFind(origStop, Util.CONTEXT);// use a context reference
							else
								Util.UTIL_INSTANCE.setSelectedStopToFind(origStop);
							// This screen closes after handing the stop to the Find screen.
							finish();
					} else {
						Toast.makeText(SimilarStops.this, "Uncommon/temp direction, so this stop cannot be accessed individually.",
								Toast.LENGTH_SHORT).show();	
					}
				}
			});
			holder.btnFav.setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Favourites store the stored stop, not the display row built from
							// predictions.
							Stop origStop = Util.dh.selectStopRouteTag(currStop.getTag(), currStop.getRouteTag());
							if(origStop != null)
							{
								// handle attrib so that dir is only trimmed version for currStop
								origStop.setDirectionDetailedNet(currStop.getDirectionDetailedNet(false));
								addToFav(origStop, holder.btnFav);
							} else {
								Toast.makeText(SimilarStops.this, "Uncommon/temp direction, so this stop cannot be accessed favourited.",
										Toast.LENGTH_SHORT).show();	
							}
						}
					}
					);
			holder.btnViewVehicles.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Stop origStop = Util.dh.selectStopRouteTag(currStop.getTag(), currStop.getRouteTag());
					// use the stored stop rather than the displayed one
					if(origStop != null)
					{
						Util.viewVehicleMapActivity(SimilarStops.this, origStop);
					} else {
						Toast.makeText(SimilarStops.this, "Uncommon/temp direction, so this stop cannot be accessed favourited.",
								Toast.LENGTH_SHORT).show();	
					}
				}
			});
		}

		private CharSequence setDirDetailedText(Stop masterStop, Stop currStop)
		{
			String dirTitle = currStop.getDirectionDetailedActual();
			
			String output;
			// Only the row matching the master's stop tag and route is emphasized, and never in
			// stop-ID mode.
			if(!inStopIDMode &&
					//"similar" stops in ID mode are arbitrary
					masterStop.getTag().equals(currStop.getTag()) && 
					masterStop.getRouteTag().equals(currStop.getRouteTag()))
			{
				//emphasize master stop ID
				output = "<font color='white'><big><b>" + dirTitle + "</b></big></font>"; 

			} else {
				//other stops (incl. similars), deemphasize
				output = "<font color='gray'><small>" + dirTitle + "</small></font>"; 
			}
			return Html.fromHtml(output);
		}

		/**
		 * Holds the views in one row
		 */
		class ViewHolder {
			TextView topLine;
			TextView bottomLine;
			Button btnFav;
			Button btnViewVehicles;
		} 


		@Override 
		public int getCount() { 
			// Row count comes from data, not similarStops.
			return data.length; 
		} 

		@Override 
		public Filter getFilter() { 
			return null; 
		}

		@Override 
		public Object getItem(int position) { 
			return data[position]; 
		}

		@Override 
		public long getItemId(int position) { 
			// Rows have no stable IDs; every item reports 0.
			return 0; 
		} 
	}
}
