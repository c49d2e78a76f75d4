/*
 * Lists predicted arrival times for stops that an earlier screen left in SharedResources: a first
 * stop and a list of stops. onCreate reads both. onStart and the refresh button each start a
 * GetPredictionsAll task. When that task finishes, it replaces the stops and labels, updates the
 * timestamp line and the mode button, and resets the adapter. EfficientAdapter draws each row from
 * listOfStops, highlights the row named like the first stop, and colours the favourite button by
 * whether the stop is saved. Tapping a row shows that stop in the find screen and closes this one;
 * tapping the button goes through the favourite prompt.
 */
package opl.tnt.donate;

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
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.util.AppRater;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.PreferencesUtil;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;

public class FutureStopTimes extends ListActivity {
	/**
	 * Each instance has its own. getCount reads its length, and each finished refresh replaces it.
	 */
	private String[] data = new String[0];

	private EfficientAdapter adap;
	protected static final int refreshTime = 15;
	TextView descTxt = null;
	private List<Stop> listOfStops;
	private Stop firstStop;
	private Handler m_handler;
	private Context thisContext = this;

	private static final int MAX_RETRIES = 3;
	private int attempts;
	private ProgressBar pb;
	private Button btnPredSwitcher;
	private PreferencesUtil prefUtil;
	/**
	 * These are button labels, and the button shows the mode a tap switches to; switchPredMode
	 * reads the label back to decide which mode to save.
	 */
	static final String CLOCK_MODE = "View Clock";
	static final String COUNTDOWN_MODE = "View Countdown";
	private SharedResources sharedResources;

	private void hidePB() {
		pb.setVisibility(View.GONE);
	}

	private void showPB() {
		pb.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		forceRefresh();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.future_stop_times);
		// The application object is cast to SharedResources, which carries the first stop and stop
		// list set by the previous screen.
		sharedResources = (SharedResources) this.getApplicationContext();

		descTxt = (TextView) findViewById(R.id.txtFutureStopTimeInfo);
		btnPredSwitcher = (Button) findViewById(R.id.btnPredSwitcherFuture);

		data = new String[] {};
		m_handler = new Handler();
		prefUtil = PreferencesUtil.instance(getBaseContext());
		prefUtil.setupPrefs(this);

		pb = (ProgressBar) findViewById(R.id.futurePB);
		adap = new EfficientAdapter(this);
		setListAdapter(adap);

		// If SharedResources had no values, firstStop stays null; the header is then left
		// unchanged and forceRefresh does nothing.
		this.extractFirstStopAndListOfStops();
		if (firstStop != null) {
			TextView topDirection = (TextView) findViewById(R.id.txtFutureStopTimesHeader);
			topDirection.setText(firstStop.getDirectionDetailedActual());
		}
	}

	/**
	 * Returns early and leaves both fields null when the shared object or either value is missing;
	 * an exception while reading them closes the screen.
	 */
	private void extractFirstStopAndListOfStops() {
		try {
			if(sharedResources == null || sharedResources.listStops == null
				|| sharedResources.firstStop == null){
				Log.i("TNTLOG", "Couldn't start the see int othe future because sharedres has no values set");
				return;
			}

			firstStop = sharedResources.firstStop;
			listOfStops = sharedResources.listStops;
		} catch (Exception ex) {
			this.finish();
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		prefUtil = PreferencesUtil.instance(FutureStopTimes.this.getBaseContext());
		prefUtil.setupPrefs(this);
	}

	public class EfficientAdapter extends BaseAdapter implements Filterable {
		private LayoutInflater mInflater;
		private Context context;
		private Bitmap mIcon1;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			this.context = context;
		}

		/**
		 * The count comes from data, so the list is empty until the first refresh; onPostExecute
		 * sets data and listOfStops together, with one label per stop.
		 */
		public int getCount() {
			return data.length;
		}

		public Object getItem(int position) {
			return data[position];
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;

			// Rows read their stop by position from listOfStops, not from data.
			final Stop currStop = listOfStops.get(position);
			// Listeners are attached only when a row is first inflated, and recycled rows keep
			// them; so each listener reads the stop from the holder at tap time instead of
			// capturing it.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.similar_stops_item_content, null);
				holder = new ViewHolder();
				holder.topLine = (TextView) convertView
						.findViewById(R.id.txtDirDetailedSimilar);
				holder.bottomLine = (TextView) convertView
						.findViewById(R.id.txtTimesS);
				holder.btnFav = (Button) convertView
						.findViewById(R.id.btnFavSimilarS);

				convertView.setOnClickListener(new View.OnClickListener() {

					private int pos = position;

					public void onClick(View v) {
						// The row may have been reused for another position since it was inflated.
						Stop currStop = ((ViewHolder) v.getTag()).stop;
						// Looks up the stored stop by stop tag and route tag; a null result leads
						// to the toast below instead of navigation.
						Stop selectedStop = Util.dh.selectStopRouteTag(
								currStop.getTag(), currStop.getRouteTag());

						if (selectedStop != null) {
							// The stored stop is given the listed stop's direction text before it
							// is shown.
							selectedStop.setDirectionDetailedNet(currStop
									.getDirectionDetailedNet(true));
							Util.showWarningAboutDirections(currStop,
									selectedStop.getDirectionDetailed(),
									Util.CONTEXT, prefUtil);
							// When Util.CONTEXT is null, the stop is only stored on
							// Util.UTIL_INSTANCE rather than shown at once; in both cases this
							// screen then closes.
							if (Util.CONTEXT != null) {
								Util.ShowStopInFind(
										selectedStop, Util.CONTEXT);
							} else {
								Util.UTIL_INSTANCE
										.setSelectedStopToFind(selectedStop);
							}
							FutureStopTimes.this.finish();
						} else
							// We couldn't set the stop because it is a rare/temporary
							// direction
							Toast.makeText(
									FutureStopTimes.this,
									"Uncommon/temp direction, so this stop cannot be accessed individually.",
									Toast.LENGTH_SHORT).show();
					}

				});

				// This final copy lets the anonymous listener reach the holder, whose stop field
				// is updated on each bind.
				final ViewHolder newHolder = holder;
				holder.btnFav.setOnClickListener(new View.OnClickListener() {
					private int pos = position;

					public void onClick(View v) {
						Stop currStop = newHolder.stop;
						Stop selectedStop = Util.dh.selectStopRouteTag(
								currStop.getTag(), currStop.getRouteTag());
						if (selectedStop != null) {
							selectedStop.setDirectionDetailedNet(currStop
									.getDirectionDetailedNet(true));
							addToFav(selectedStop, newHolder.btnFav);
						} else
							Toast.makeText(
									FutureStopTimes.this,
									"Uncommon/temp direction, so this stop cannot be accessed favourited.",
									Toast.LENGTH_SHORT).show();
					}
				});
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// This is set on every call, so a recycled row's listeners act on the stop it now
			// shows.
			holder.stop = currStop;
			holder.topLine.setText(setDirDetailedText(firstStop, currStop));
			holder.bottomLine.setText(currStop.getSubP().getMinutes()
					+ " minutes");

			checkIfStopIsFav(currStop, holder.btnFav);

			return convertView;
		}

		/**
		 * The row whose name equals the first stop's name is drawn bold, large and white, and the
		 * other rows show the plain name; for example, a first stop and a row both named "King St"
		 * give the bold style.
		 */
		private CharSequence setDirDetailedText(Stop firstStop, Stop currentStop) {
			String info = currentStop.getName();
			if (firstStop.getName().equals(currentStop.getName()))
				return Html.fromHtml("<font color='white'><big><b>" + info
						+ "</b></big></font>");
			else
				return Html.fromHtml(info);
		}

		public Filter getFilter() {
			return null;
		}

		class ViewHolder {
			TextView topLine;
			TextView bottomLine;
			Button btnFav;
			Stop stop;
		}

	}

	public void closeSimilarStops(View v) {
		finish();
	}

	public void manualRefresh(View v) {
		forceRefresh();
	}

	/**
	 * This works only in the pro build: clock mode is saved as true unless the button reads
	 * COUNTDOWN_MODE, and then times are fetched again. For example, "View Clock" leads to
	 * editClockTime(true). Other builds show the rate dialog instead.
	 */
	public void switchPredMode(View v) {
		if (Constants.IS_PRO){
			prefUtil.editClockTime(!btnPredSwitcher.getText().toString()
					.equals(COUNTDOWN_MODE));
			forceRefresh();
		}
		else
			AppRater.showRateDialog(thisContext, null);
	}

	/**
	 * A favourited stop gets a yellow background and any other stop a white one; a null stop
	 * leaves the button as it is.
	 */
	private void checkIfStopIsFav(Stop currStop, Button btnFav) {
		if (currStop != null) {
			boolean partOfFavs = Util.dh.isFavourited(currStop);
			if (partOfFavs)
				btnFav.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.addstopyellow));
			else
				btnFav.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.addstopwhite));
		}
	}

	/**
	 * Passes whether the stop is already a favourite to Util.addFavouriteWithPrompt, then reads
	 * the state again to recolour the button.
	 */
	public void addToFav(Stop s, Button btnFav) {
		if (s != null) {
			boolean partOfFavs = Util.dh.isFavourited(s);
			Util.addFavouriteWithPrompt(partOfFavs, this, s, btnFav);
			checkIfStopIsFav(s, btnFav);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void forceRefresh() {
		// Without a first stop from SharedResources there is nothing to fetch.
		if (firstStop == null)
			return;
		// Each call builds a new task, because an AsyncTask instance can be executed only once.
		Util.executeAsyncTask(new GetPredictionsAll(), new Void[0]);
	}

	/**
	 * Fetches times off the UI thread and keeps the results in tempStops and tempData;
	 * onPostExecute then copies them to the activity's fields on the UI thread.
	 */
	private class GetPredictionsAll extends AsyncTask<Void, Void, Void> {
		List<Stop> tempStops = new ArrayList<Stop>();
		String[] tempData;

		public GetPredictionsAll() {

		}

		@Override
		protected void onPreExecute() {
			showPB();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			// The cast requires listOfStops to be an ArrayList at run time.
			tempStops = Util.getFutureStopsWithTimes(firstStop,
					(ArrayList<Stop>) listOfStops);

			// There is one label per returned stop, in the same order, so data[i] describes
			// listOfStops.get(i).
			tempData = new String[tempStops.size()];
			for (int i = 0; i < tempData.length; i++) {
				tempData[i] = tempStops.get(i).getDirectionDetailedActual();
			}

			return null;
		}

		protected void onPostExecute(Void result) {

			// An empty result shows the toast, yet the empty results still replace the old ones,
			// so the list shows no rows.
			if (tempStops == null || tempStops.size() < 1)
				Toast.makeText(
						FutureStopTimes.this,
						"Unable to retrieve arrival times. Ensure your internet connection is up and try again later.",
						Toast.LENGTH_LONG).show();

			listOfStops = tempStops;
			data = tempData;

			String lastTimeStamp = Util.getCurrentTimeStamp();

			descTxt.setText(Html.fromHtml("<b>Last Updated</b>: "
					+ lastTimeStamp + " for stop <b>"
					+ firstStop.getStopId() + "</b>"));
			btnPredSwitcher.setText(this.getSwitcherText());
			hidePB();
			// Setting the adapter again makes the list query getCount anew and redraw with the new
			// arrays.
			setListAdapter(adap);
		}

		/**
		 * The label names the other mode: with clock time on, it reads "View Countdown".
		 */
		private CharSequence getSwitcherText() {
			if(PreferencesUtil.isClockTime()){
				return COUNTDOWN_MODE;
			}
			else
				return CLOCK_MODE;
		}
	}

}
