package opl.tnt.donate.util;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import opl.tnt.donate.R;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;

/**
 * Class for route selection spinner
 * 
 */
public class CustomSpinnerUtil {

	/**
	 * All state is static and shared by every dialog opened in the process.
	 */
	private static PreferencesUtil prefUtil;
	private static List<Route> listOfRoutes;
	private static String[] routeTitles = null;
	static ArrayAdapter<String> adapter;
	private static ArrayList<Stop> listOfStops = new ArrayList<Stop>();
	public static int posChosenRoute = 0;
	public static String selectedRoute = "";
	private static String[] arrayOfStops;
	private static EditText filterText;
	public static final CustomSpinnerUtil CUSTOM_SPINNER_UTIL_INSTANCE = new CustomSpinnerUtil();

	/**
	 * singleton instance of spinner
	 */
	private CustomSpinnerUtil() {
	}

	public static final CustomSpinnerUtil getInstance() {
		return CUSTOM_SPINNER_UTIL_INSTANCE;
	}

	/**
	 * Shows a filterable dialog listing the routes from the DB
	 */
	public static void makeChooseRoutesDialog(final Context context) {
		final Dialog chooser = new Dialog(context);

		chooser.setContentView(R.layout.selection_route);
		chooser.setTitle("Choose a route");
		chooser.setCancelable(true);

		prefUtil = PreferencesUtil.instance(context);
		prefUtil.setupPrefs(context);

		filterText = (EditText) chooser.findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher); // autocomplete.

		final ListView lv = (ListView) chooser.findViewById(R.id.list_selections);
		// Each dialog replaces the shared adapter, so the watcher and the click listener act on
		// the most recent one.
		adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, getArrayRoutes(context));
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// pos indexes the adapter's current, possibly filtered, items. That is why the
				// title comes from the adapter rather than from routeTitles.
				posChosenRoute = pos;
				selectedRoute = adapter.getItem(posChosenRoute);
			}
		});
		chooser.show();
	}

	/**
	 * This is required to autocomplete in the spinner from the text box
	 */
	private static TextWatcher filterTextWatcher = new TextWatcher() {

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			adapter.getFilter().filter(s);
		}

	};

	/**
	 * gets routes and their tags from DB 
	 */
	private static String[] getArrayRoutes(final Context context) {
		// Routes load from the DB once per process. If the query throws, listOfRoutes stays null
		// and the next call retries; this call returns the earlier titles or none.
		if (CustomSpinnerUtil.listOfRoutes == null) {
			try {
				listOfRoutes = Util.dh.selectAllRoutes();
				routeTitles = new String[listOfRoutes.size()];

				// Titles of 24 characters or more are cut to their first 23, so a 30-character
				// name becomes 23.
				for (int i = 0; i < listOfRoutes.size(); i++) {
					Route selectedRoute = listOfRoutes.get(i);

					// Setting a limit here on the length of the route name
					// String. This is because the textbox on some phones get
					// converted into a multiline textbox.
					if (selectedRoute.toString().length() < 24) {
						routeTitles[i] = selectedRoute.toString();
					} else {
						routeTitles[i] = selectedRoute.toString().substring(0, 23);
					}

				}
			} catch (NoEntriesDBException e) {
				Util.showNoEntryMsg(e.toString(), context);
			}
		}
		return routeTitles == null ? new String[0] : routeTitles;
	}

}
