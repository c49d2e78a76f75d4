/*
 * Wraps the app's single SQLite database of transit routes, stops, directions, favourites and a
 * version row, and answers the screens' lookups from it. The constructor stores itself and the
 * Context in static fields and opens the database through the nested OpenHelper. When the schema
 * version changes, OpenHelper deletes the file and copies a bundled asset over it. Every query
 * goes through the static db handle, so a newer instance replaces the connection that all
 * instances use. Nearby searches scan whole tables, keep the N closest rows in a fixed array
 * seeded with "sentinel" entries, then sort that array by distance.
 */
package opl.tnt.donate.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.nearby.Approximator;
import opl.tnt.donate.nearby.GeoCoordinate;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.stoplist.SectionItem;
import opl.tnt.donate.util.corruptdata.CorruptRouteException;

public class DataHelper {

	public final static String MY_DB_VERSION = "69";

	/**
	 * hasAllRoutes reports true only when the routes table holds exactly this many rows. One more,
	 * one fewer, or a failed count of -1 all give false.
	 */
	static final int NUM_ROUTES_SUPPOSED = 178;

	public static final String DATABASE_NAME = "textc.db";
	/**
	 * Passed to SQLiteOpenHelper. When a device's file carries a lower version, onUpgrade deletes
	 * the whole file, discarding the rows already stored, favourites included, and replaces it
	 * with the bundled asset. Raising this number therefore resets every table on the next open.
	 */
	private static final int DATABASE_VERSION = 2;

	private static final String TABLE_FAVS = "favourites";
	private static final String TABLE_VERSION = "version";
	private static final String TABLE_DIRECTIONS = "directions";
	private static final String TABLE_ROUTES = "routes";
	/**
	 * Current stop table, distinct from TABLE_NAME's "stops", which belongs to the old
	 * single-table scheme. The join queries below alias this table as stops.
	 */
	private static final String TABLE_STOPS = "stopss";

	// Basic DB information.
	private static Context context;
	/**
	 * The copy and the open build their path from this plus DATABASE_NAME. The constructor sets it
	 * to the folder of the file SQLiteOpenHelper opens by DATABASE_NAME.
	 */
	private static String DB_PATH = "/data/data/" + Constants.APP_PACKAGE_CURRENT
			+ "/databases/";

	// Variables for old DB methods.
	public static boolean USE_OLD_DB_METHOD = false;

	// Favs
	private static final String INSERT_FAV = "insert into " + TABLE_FAVS
			+ "(stopId, customName, stop_tag, usesPreciseStopCode, dirDetailedNet) values (?, ?, ?, ?, ?)";

	// Routes
	private static final String INSERT_ROUTE = "insert into " + TABLE_ROUTES
			+ "(tag, title, lat1, lon1, lat2, lon2) values (?, ?, ?, ?, ?, ?)";

	// Stops
	private static final String INSERT_STOP = "insert into " + TABLE_STOPS
			+ "(tag, title, lat, lon, stopId, code, direction, stop_tag, directionDetailed) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";

	// Directions
	private static final String INSERT_DIRECTION = "insert into "
			+ TABLE_DIRECTIONS
			+ "(tag, title, name, stops, routeTag) values (?, ?, ?, ?, ?)";

	// Version
	private static final String INSERT_VERSION = "insert into " + TABLE_VERSION
			+ "(versionNumber, id) values (?, ?)";

	// Old DB method table.
	private static final String TABLE_NAME = "stops";
	/**
	 * Used by insertStmt and the insertStop(String, String, String) overload. Its three columns
	 * match the old table that onCreate builds.
	 */
	private static final String INSERT = "insert into " + TABLE_NAME
			+ "(stop_id, name, code) values (?, ?, ?)";

	static final String HAS_ALL_ROUTES = "SELECT count(*) FROM routes;";

	// Old DB method statements.
	private SQLiteStatement insertStmt;
	private SQLiteStatement insertRouteStmt;
	private SQLiteStatement insertStopStmt;
	private SQLiteStatement insertDirStmt;

	private SQLiteStatement insertFavStmt;

	/**
	 * Static and public, so every DataHelper instance and OpenHelper.close share one handle. Each
	 * constructor call and each openDataBase call replace it.
	 */
	public static SQLiteDatabase db;

	/**
	 * Owns the connection lifecycle. Its replaced flag tells the constructor whether onUpgrade
	 * swapped the file underneath it.
	 */
	private OpenHelper openHelper;

	/**
	 * {@link DataHelper} singleton instance.
	 */
	private static DataHelper thisDH = null;

	/**
	 * Initialize the data helper if we need to.
	 */
	public static void initIfRequired(Context context) {
		// Only the first call builds a helper. Later calls, even with another Context, reuse the
		// instance held in Util.dh.
		if (Util.dh == null) {
			Util.dh = new DataHelper(context);
		}
	}

	/**
	 * Order matters here: thisDH and the static context must be set before the OpenHelper opens
	 * the database, because onUpgrade reads both while running inside getWritableDatabase.
	 */
	public DataHelper(Context context) {

		thisDH = this;

		DataHelper.context = context;
		// Takes the folder from the platform's own path for the database file, so copyDataBase
		// writes to the same place SQLiteOpenHelper reads from.
		DB_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";

		openHelper = new OpenHelper(DataHelper.context, this);

		// getWritableDatabase may run onCreate or onUpgrade. After an upgrade the handle it returns
		// is still the deleted file's, so the helper is reopened on the copied one.
		db = openHelper.getWritableDatabase();
		if (openHelper.replaced) {
			openHelper.close();
			db = openHelper.getWritableDatabase();
		}

		try {

			// Database handles.
			if (USE_OLD_DB_METHOD) {
				// These are compiled only in the old mode. With the flag false, these statements
				// and the InsertHelper fields stay unset, so insertStop, insertRoute and
				// insertDirection need the flag to have been true at construction.
				this.insertStmt = db.compileStatement(INSERT);
				this.insertRouteStmt = db.compileStatement(INSERT_ROUTE);
				this.insertStopStmt = db.compileStatement(INSERT_STOP);
				this.insertDirStmt = db.compileStatement(INSERT_DIRECTION);
			}

			if (USE_OLD_DB_METHOD) {
				// Stops insert helper.
				ihInsertStop = new DatabaseUtils.InsertHelper(db, TABLE_STOPS);
				// Column indexes are looked up once and reused by each insertStop(Stop) call, so
				// they must match the stopss schema created in onCreate.
				tagCol = ihInsertStop.getColumnIndex("tag");
				titleCol = ihInsertStop.getColumnIndex("title");
				latCol = ihInsertStop.getColumnIndex("lat");
				lonCol = ihInsertStop.getColumnIndex("lon");
				stopIdCol = ihInsertStop.getColumnIndex("stopId");
				codeCol = ihInsertStop.getColumnIndex("code");
				directionCol = ihInsertStop.getColumnIndex("direction");
				stop_tagCol = ihInsertStop.getColumnIndex("stop_tag");
				dirDetailedCol = ihInsertStop.getColumnIndex("directionDetailed");

				// Routes insert helper.
				ihInsertRoute = new DatabaseUtils.InsertHelper(db, TABLE_ROUTES);
				routeTagCol = ihInsertRoute.getColumnIndex("tag");
				routeTitleCol = ihInsertRoute.getColumnIndex("title");
				routeLatCol1 = ihInsertRoute.getColumnIndex("lat1");
				routeLonCol1 = ihInsertRoute.getColumnIndex("lon1");
				routeLatCol2 = ihInsertRoute.getColumnIndex("lat2");
				routeLonCol2 = ihInsertRoute.getColumnIndex("lon2");

				// Directions insert helper.
				ihInsertDir = new DatabaseUtils.InsertHelper(db,
						TABLE_DIRECTIONS);
				dirTagCol = ihInsertDir.getColumnIndex("tag");
				dirTitleCol = ihInsertDir.getColumnIndex("title");
				nameCol = ihInsertDir.getColumnIndex("name");
				stopsCol = ihInsertDir.getColumnIndex("stops");
				// useForUI is a directions column, so insertDirection fills it even though
				// INSERT_DIRECTION does not list it.
				dirUseForUI = ihInsertDir.getColumnIndex("useForUI");
				routeTagDirCol = ihInsertDir.getColumnIndex("routeTag");
			}
		} catch (Exception e) {
			// Any setup failure is only logged; the instance is still built with whatever fields
			// were set.
			Log.e("datahelper constructer", e.toString(), e);
		}

	}

	/**
	 * Writes to the old stops table. Null arguments become empty strings because bindString
	 * rejects null. Needs insertStmt, which exists only when USE_OLD_DB_METHOD was true at
	 * construction.
	 */
	public long insertStop(String stop_id, String name, String code) {
		if (stop_id == null)
			stop_id = "";
		if (name == null)
			name = "";
		if (code == null)
			code = "";

		this.insertStmt.bindString(1, stop_id);
		this.insertStmt.bindString(2, name);
		this.insertStmt.bindString(3, code);
		return this.insertStmt.executeInsert();
	}

	/**
	 * Clears the old stops table, routes and stopss. Favourites, directions and the version row
	 * are kept.
	 */
	public void deleteAll() {
		db.delete(TABLE_NAME, null, null);
		db.delete(TABLE_ROUTES, null, null);
		db.delete(TABLE_STOPS, null, null);
	}

	/**
	 * Returns only the stop_id column of the old table, ordered by name descending. An empty table
	 * gives an empty list.
	 */
	public List<String> selectAll() {
		List<String> list = new ArrayList<String>();
		Cursor cursor = db.query(TABLE_NAME, new String[] { "stop_id",
				"name", "code" }, null, null, null, null, "name desc");
		if (cursor.moveToFirst()) {
			do {

				String c1 = cursor.getString(0);

				list.add(c1);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Same query as selectAll, but builds a Stop from all three columns in stop_id, name, code
	 * order.
	 */
	public List<Stop> selectAllStops() {
		List<Stop> list = new ArrayList<Stop>();
		Cursor cursor = db.query(TABLE_NAME, new String[] { "stop_id",
				"name", "code" }, null, null, null, null, "name desc");
		if (cursor.moveToFirst()) {
			do {

				String c1 = cursor.getString(0);
				String c2 = cursor.getString(1);
				String c3 = cursor.getString(2);

				Stop stop = new Stop(c1, c2, c3);

				list.add(stop);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	/**
	 * Counts the stop rows on one route, since stop_tag holds the route tag. Returns -1 if the
	 * query fails. String.valueOf turns a null tag into the text "null" rather than a null
	 * binding.
	 */
	public int getStopCount(String stop_tag) {
		Cursor cursor = null;
		int num = -1;
		try {
			cursor = db.rawQuery("select count(*) from stopss where stop_tag=?",
					new String[] { String.valueOf(stop_tag) });
			cursor.moveToFirst();
			num = cursor.getInt(0);
			cursor.close();
		} catch (Exception e) {
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return num;
	}

	/**
	 * Routes are ordered by cast(tag as INTEGER), so "2" comes before "10". SQLite casts a tag
	 * such as "505A" to 505 and a tag with no leading digits to 0. An empty table, or any failure,
	 * closes the cursor, puts a fresh DataHelper into Util.dh and throws NoEntriesDBException, so
	 * callers never receive an empty list.
	 */
	public List<Route> selectAllRoutes() throws NoEntriesDBException {
		List<Route> list = new ArrayList<Route>();
		Cursor cursor = db.query(TABLE_ROUTES, new String[] { "tag", "title" },
				null, null, null, null, "cast(tag as INTEGER)");
		try {

			if (cursor.moveToFirst()) {
				do {
					String c1 = cursor.getString(0);

					try {
						Integer.parseInt(c1);
						addRouteToList(list, cursor, c1);
					} catch (Exception e) {
						addRouteToList(list, cursor, c1);
					}
				} while (cursor.moveToNext());
			} else {
				throw new NoEntriesDBException(
						"No entries found in database. Please go to menu and press update TTC info.");
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			try {
				// Rebuilding the helper reopens the database before the caller sees the exception.
				// A failure during the rebuild is only reported, and control still reaches the
				// throw below.
				Util.dh = new DataHelper(context);
			} catch (Exception sqlle) {
				CrashReporter.report(sqlle);
			}

			List<Route> list1 = new ArrayList<Route>();
			Route r = new Route();
			r.setTag("Corrupted DB - Reinstall app or download TTC data manually");
			r.setTitle("Corrupted DB - Reinstall app or download TTC data manually");
			list1.add(r);

			throw new NoEntriesDBException(
					"No entries found in database. Please go to menu and press update TTC info.");
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Reads column 1 (title) of the current row; the caller supplies the tag it has already read.
	 */
	private void addRouteToList(List<Route> list, Cursor cursor, String c1) {
		Route route = new Route();
		String c2 = cursor.getString(1);
		route.setTag(c1);
		route.setTitle(c2);
		list.add(route);
	}

	/**
	 * Looks through the stopss rows whose stop_tag equals the route's tag and returns the first
	 * trimmed direction that is not "no direction". A null route, no matching rows, or only "no
	 * direction" rows all give "nodir".
	 */
	public String getDirectionOfRoute(Route route) {
		if (route != null) {

			String routeTag = route.getTag();
			String[] args = new String[] { routeTag };
			String[] columns = new String[] { "tag", "title", "lat", "lon",
					"stopId", "code", "direction", "stop_tag",
					"directionDetailed" };
			String coluThingy = "stop_tag=?";
			Cursor cursor = db.query(TABLE_STOPS, columns, coluThingy, args,
					null, null, null);

			if (cursor.moveToFirst()) {
				do {

					String dir = cursor.getString(6).trim(); // 6 is the
																// direction
																// column

					if (dir.compareTo("no direction") != 0) {
						cursor.close();
						return dir;
					}

				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return "nodir";
	}

	/**
	 * In the SQL the arguments bind as routeTag then direction, the reverse of the parameter list.
	 * Columns are read by position, so the columns array and the getString indexes must change
	 * together.
	 */
	public List<Stop> selectAllStopsInDirection(String direction, String routeTag) {
		List<Stop> list = new ArrayList<Stop>();

		String[] args = new String[] { routeTag, direction };
		String[] columns = new String[] { "tag", "title", "lat", "lon",
				"stopId", "code", "direction", "stop_tag", "directionDetailed" };
		String coluThingy = "stop_tag=? and direction=?";

		Cursor cursor = db.query(TABLE_STOPS, columns, coluThingy, args,
				null, null, null);
		if (cursor.moveToFirst()) {
			do {
				Stop stop = new Stop();
				stop.setTag(cursor.getString(0));
				stop.setName(cursor.getString(1));
				stop.setLat(cursor.getString(2));
				stop.setLon(cursor.getString(3));
				stop.setStopId(cursor.getString(4));
				stop.setCode(cursor.getString(5));
				stop.setDirection(cursor.getString(6));
				stop.setRouteTag(cursor.getString(7));
				stop.setDirectionDetailed(cursor.getString(8));
				list.add(stop);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	/**
	 * Lists the other routes serving a stop id. An empty stopId returns a one-element list holding
	 * currentStopID. Otherwise it returns each distinct stop_tag for that stopId except
	 * currentStopID; e.g. routes 501, 504 and 505 at stop "1234" with current "504" give [501,
	 * 505]. A null currentStopID excludes nothing, and a null stopId throws into the catch and
	 * returns an empty list.
	 */
	public ArrayList<String> selectRoutesOnStopID(String stopId,
			String currentStopID) {
		ArrayList<String> list = new ArrayList<String>();

		try {
			if (stopId.equals("")) {
				list.add(currentStopID);
				return list;
			}

			String distinctStmt = "select distinct stop_tag from stopss where stopId = ?;";

			Cursor cursor = db.rawQuery(distinctStmt, new String[] { stopId });

			if (!cursor.moveToFirst()) {
				cursor.close();
				return list;
			}

			if (cursor.moveToFirst()) {
				do {
					if (currentStopID == null
							|| !currentStopID.equals(cursor.getString(0))) {
						list.add(cursor.getString(0));
					}
				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			// Lookup failures just yield what was collected so far.
		}

		return list;
	}

	/**
	 * Exact text match on stopId, so "0123" and "123" are different stops here;
	 * selectStopsOnStopIDByInt does the numeric match.
	 */
	public ArrayList<Stop> selectStopsOnStopID(String stopId) {
		ArrayList<Stop> list = new ArrayList<Stop>();
		String[] args = new String[] { stopId };
		String[] columns = new String[] { "tag", "title", "lat", "lon",
				"stopId", "code", "direction", "stop_tag", "directionDetailed" };
		String coluThingy = "stopId=?";
		Cursor cursor = db.query(TABLE_STOPS, columns, coluThingy, args, null,
				null, null);
		if (cursor.moveToFirst()) {
			do {
				Stop stop = new Stop();
				stop.setTag(cursor.getString(0));
				stop.setName(cursor.getString(1));
				stop.setLat(cursor.getString(2));
				stop.setLon(cursor.getString(3));
				stop.setStopId(cursor.getString(4));
				stop.setCode(cursor.getString(5));
				stop.setDirection(cursor.getString(6));
				stop.setRouteTag(cursor.getString(7));
				stop.setDirectionDetailed(cursor.getString(8));
				list.add(stop);

			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}

	public ArrayList<Stop> selectStopsOnStopIDByInt(String stopId) {
		try {
			ArrayList<Stop> list = new ArrayList<Stop>();
			String[] args = new String[] { stopId };
			String[] columns = new String[] { "tag", "title", "lat", "lon",
					"stopId", "code", "direction", "stop_tag",
					"directionDetailed" };
			// Both sides are compared as integers. The CAST gives the expression integer affinity,
			// which SQLite also applies to the bound text, so a stored "0456" matches an argument
			// of "456".
			String coluThingy = "cast(stopId as integer)=?";
			Cursor cursor = db.query(TABLE_STOPS, columns, coluThingy, args,
					null, null, null);
			if (cursor.moveToFirst()) {
				do {
					Stop stop = new Stop();
					stop.setTag(cursor.getString(0));
					stop.setName(cursor.getString(1));
					stop.setLat(cursor.getString(2));
					stop.setLon(cursor.getString(3));
					stop.setStopId(cursor.getString(4));
					stop.setCode(cursor.getString(5));
					stop.setDirection(cursor.getString(6));
					stop.setRouteTag(cursor.getString(7));
					stop.setDirectionDetailed(cursor.getString(8));
					list.add(stop);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return list;
		} catch (Exception e) {
			// Any failure yields null rather than an empty list, so callers must check for null.
			return null;
		}
	}

	/**
	 * True when at least one favourite joins to an existing stopss row on both stopId and route
	 * tag. A favourite whose stop is missing from stopss does not count. Failures give false.
	 */
	public boolean isThereFavs() {
		boolean isThereFavs = false;
		try {
			// Inside this query the alias stops names the stopss table, not the old table called
			// stops.
			String query = "SELECT * FROM " + TABLE_STOPS + " " + "stops"
					+ " INNER JOIN " + TABLE_FAVS + " "
					+ "favs " + " " + "ON " + "stops" + ".stopId="
					+ "favs" + ".stopId and " + "stops"
					+ ".stop_tag=" + "favs"
					+ ".stop_tag order by " + "direction"
					+ ";";

			Cursor cursor = db.rawQuery(query, null);

			if (cursor.moveToFirst()) {
				isThereFavs = true;
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {

		}
		return isThereFavs;
	}

	/**
	 * Tries the full favourites layout first and, if that throws, retries into an empty list
	 * reading the direction from the stop columns. If both fail, the first attempt's rows are
	 * returned.
	 */
	public ArrayList<Stop> selectFavStops(String sortOrderParam,
			Location userloc) {
		CrashReporter.log("Trying to query favs.");
		ArrayList<Stop> list = new ArrayList<Stop>();
		try {
			list = _selectFavStops(sortOrderParam, userloc, list, false);
		} catch (Exception e1) {
			CrashReporter.report(e1);
			try {
				list = _selectFavStops(sortOrderParam, userloc, new ArrayList<Stop>(), true);
			} catch (Exception e) {
				CrashReporter.log("Trying again to query favs.");
				CrashReporter.report(e);
			}
		}

		return list;
	}

	/**
	 * Builds favourites by joining stopss (columns 0-8) with favourites (columns 9-13: stopId,
	 * customName, stop_tag, usesPreciseStopCode, dirDetailedNet). The first attempt takes the
	 * detailed direction from column 13; attempt2 takes it from the stop's column 8. Any failure
	 * closes the cursor and rethrows a plain Exception carrying only the message text.
	 */
	private ArrayList<Stop> _selectFavStops(String sortOrderParam,
			Location userloc, ArrayList<Stop> list, boolean attempt2)
			throws Exception {
		Cursor cursor = null;
		String query;

		try {
			String sortOrder = sortOrderParam;
			boolean sortByDistance = false;
			// sortOrder goes into ORDER BY as SQL text, so it must be an expression valid in the
			// joined query. Null, empty and the distance option all fall back to direction;
			// distance sorting is then done afterwards in Java.
			if (sortOrder == null || sortOrder.compareTo("") == 0) {
				sortOrder = "direction";
			}

			if (sortOrder.toLowerCase().compareTo(Util.SORT_BY_DISTANCE) == 0) {
				sortOrder = "direction";
				sortByDistance = true;
			}

			query = "SELECT * FROM " + TABLE_STOPS + " " + "stops"
					+ " INNER JOIN " + TABLE_FAVS + " "
					+ "favs " + " " + "ON " + "stops" + ".stopId="
					+ "favs" + ".stopId and " + "stops"
					+ ".stop_tag=" + "favs"
					+ ".stop_tag order by " + sortOrder
					+ ";";

			cursor = db.rawQuery(query, null);

			if (cursor.moveToFirst()) {

				do {
					Stop stop = new Stop();
					stop.setTag(cursor.getString(0));

					stop.setName(cursor.getString(1));
					stop.setLat(cursor.getString(2));
					stop.setLon(cursor.getString(3));
					stop.setStopId(cursor.getString(4));
					stop.setCode(cursor.getString(5));
					stop.setDirection(cursor.getString(6));
					stop.setRouteTag(cursor.getString(7));

					// With 14 columns, column 13 is favourites.dirDetailedNet. The shortened form
					// is used for display, while the full form is kept for matching the favourites
					// key.
					if (!attempt2) {
						stop.setDirectionDetailed(Direction
								.shortenDir(cursor.getString(13)));
						stop.setCustomName(cursor.getString(10));
						stop.setUsesPreciseStopCode(Boolean.parseBoolean(cursor
								.getString(12)));
						try {
							stop.setDirectionDetailedNet(cursor.getString(13));
						} catch (Exception e) {
							stop.setDirectionDetailedNet(Direction
									.Expand(cursor.getString(8)));
						}

					} else {
						stop.setDirectionDetailed(cursor.getString(8));
						stop.setCustomName(cursor.getString(10));
						stop.setUsesPreciseStopCode(Boolean.parseBoolean(cursor
								.getString(12)));
						stop.setDirectionDetailedNet(Direction
								.Expand(cursor.getString(8)));
					}
					list.add(stop);

				} while (cursor.moveToNext());
			}

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			// Distance sorting needs a location. With a null userloc the rows stay in direction
			// order.
			if (sortByDistance && userloc != null) {
				return sortStopsByDistance(list, userloc);
			} else {
				return list;
			}

		} catch (Exception e) {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			throw new Exception(e.toString());
		}
	}

	/**
	 * Stamps each stop with its distance in metres from the user, computed by
	 * Location.distanceBetween, then returns a new list sorted nearest first. Lat and lon are
	 * stored as text, so a non-numeric value throws NumberFormatException up to _selectFavStops.
	 */
	private ArrayList<Stop> sortStopsByDistance(ArrayList<Stop> list,
			Location userloc) {
		double lng = userloc.getLongitude();
		double lat = userloc.getLatitude();

		for (Stop stop : list) {

			double latStop = Double.parseDouble(stop.getLat());
			double lngStop = Double.parseDouble(stop.getLon());
			float[] res = new float[1]; // Just to have a place so the
										// results can be put.
			Location.distanceBetween(lat, lng, latStop, lngStop, res);
			stop.setDistanceBetween(res[0]);
		}

		Stop[] stopsUnsorted = convertStopArrayListToArray(list);

		bubbleSort(stopsUnsorted);

		return new ArrayList<Stop>(Arrays.asList(stopsUnsorted));
	}

	private Stop[] convertStopArrayListToArray(ArrayList<Stop> list) {
		int size = list.size();
		Stop[] ret = new Stop[size];
		for (int i = 0; i < size; i++) {
			ret[i] = list.get(i);
		}
		return ret;
	}

	/**
	 * getReadableDatabase runs first so that the helper has created the database file and its
	 * folder; copyDataBase then overwrites that file with the bundled asset. An IOException is
	 * reported and turned into an Error, which ordinary Exception handlers do not catch.
	 */
	public void createDataBase() throws IOException {

		openHelper.getReadableDatabase();

		try {
			copyDataBase();
		} catch (IOException e) {
			CrashReporter.log(e);
			CrashReporter.report(e);
			throw new Error("Error copying database");
		}
	}

	/**
	 * Probes for an existing database file by opening it read-only. A SQLiteException means the
	 * file is missing or unreadable, and the result is false.
	 */
	private boolean checkDataBase() {

		SQLiteDatabase checkDB = null;

		try {
			String myPath = DB_PATH + DATABASE_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {

			// database doesn't exist yet.

		}

		if (checkDB != null) {
			checkDB.close();
		}

		return checkDB != null ? true : false;
	}

	/**
	 * Overwrites DB_PATH + DATABASE_NAME byte for byte with the asset, in 1 KB chunks; read
	 * returns -1 at end of stream, which ends the loop. onUpgrade deletes the old file before
	 * calling this, and the constructor reopens the helper afterwards.
	 */
	private void copyDataBase() throws IOException {

		InputStream myInput = context.getAssets().open("textc.jet");

		String outFileName = DB_PATH + DATABASE_NAME;

		OutputStream myOutput = new FileOutputStream(outFileName);

		byte[] buffer = new byte[1024];

		int length;

		while ((length = myInput.read(buffer)) > 0) {

			myOutput.write(buffer, 0, length);

		}

		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();

	}

	/**
	 * Opens the copied file directly and replaces the shared static db. Without
	 * CREATE_IF_NECESSARY the open throws SQLiteException if the file is absent.
	 */
	public void openDataBase() throws SQLException {

		// FYI - this mode should cause a runtime failure if the DB does not
		// exists.
		String myPath = DB_PATH + DATABASE_NAME;
		db = SQLiteDatabase.openDatabase(myPath, null,
				SQLiteDatabase.OPEN_READWRITE);

	}

	/**
	 * Acts on the old stops table, matching by name. Returns how many rows were removed.
	 */
	public int deleteStop(String name) {
		int res = db.delete(TABLE_NAME, "name=?", new String[] { name });
		return res;
	}

	/**
	 * Renames a row of the old table and overwrites its code column with newStatus. Returns the
	 * number of rows changed, which is 0 if oldName is absent.
	 */
	public int updateStop(String oldName, String newName, String newStatus) {
		ContentValues cv = new ContentValues(2);
		cv.put("name", newName);
		cv.put("code", newStatus);

		int i = db.update(TABLE_NAME, cv, "name=?", new String[] { oldName });
		return i;
	}

	/**
	 * Matches the same three-column key that favourites declares UNIQUE, so at most one row
	 * changes. precisePos is stored as text, just as insertFavStop stores "true" or "false".
	 */
	public int updateFavStop(Stop stop, String newName, String precisePos) {
		ContentValues cv = new ContentValues(1);
		cv.put("customName", newName);
		cv.put("usesPreciseStopCode", precisePos);
		int i = db.update(TABLE_FAVS, cv,
				"stopId=? and stop_tag=? and dirDetailedNet=?", new String[] {
						stop.getStopId(), stop.getRouteTag(),
						stop.getDirectionDetailedNet(false) });
		return i;
	}

	// Insert helper state for the old DB method.
	private DatabaseUtils.InsertHelper ihInsertStop;
	private int tagCol;
	private int titleCol;
	private int latCol;
	private int lonCol;
	private int stopIdCol;
	private int codeCol;
	private int directionCol;

	private int stop_tagCol;
	private int dirDetailedCol;

	private DatabaseUtils.InsertHelper ihInsertRoute;
	private int routeTagCol;
	private int routeTitleCol;
	private int routeLatCol1;
	private int routeLonCol1;
	private int routeLatCol2;
	private int routeLonCol2;

	private DatabaseUtils.InsertHelper ihInsertDir;
	private int dirTagCol;
	private int dirTitleCol;
	private int nameCol;
	private int stopsCol;
	private int dirUseForUI;
	private int routeTagDirCol;

	/**
	 * Binds the stop fields in stopss column order, always leaving code empty. It returns the
	 * constant 1 rather than a row id. It needs ihInsertStop, which is set up only in old mode.
	 */
	public long insertStop(Stop st) {

		ihInsertStop.prepareForInsert();
		ihInsertStop.bind(tagCol, st.getTag());
		ihInsertStop.bind(titleCol, st.getName());
		ihInsertStop.bind(latCol, st.getLat());
		ihInsertStop.bind(lonCol, st.getLon());
		ihInsertStop.bind(stopIdCol, st.getStopId());
		ihInsertStop.bind(codeCol, "");
		ihInsertStop.bind(directionCol, st.getDirection());
		ihInsertStop.bind(stop_tagCol, st.getRouteTag());
		ihInsertStop.bind(dirDetailedCol, st.getDirectionDetailed());
		ihInsertStop.execute();

		return 1L;
	}

	/**
	 * Compiles a fresh statement on every call, closing the previous one. Any failure returns 0,
	 * including a constraint failure from adding a favourite that already exists.
	 */
	public long insertFavStop(Stop st) {

		try {

			// Compiling against the current static db on each call means the statement follows a
			// db replaced by a newer DataHelper since the last call.
			if (this.insertFavStmt != null) {
				this.insertFavStmt.close();
			}
			this.insertFavStmt = db.compileStatement(INSERT_FAV);

			this.insertFavStmt.bindString(1, st.getStopId());

			// Without a custom name, the stop's toString text is stored as the display name.
			if (!Util.IsNullOrEmpty(st.getCustomName())) {
				this.insertFavStmt.bindString(2, st.getCustomName());
			} else {
				this.insertFavStmt.bindString(2, st.toString());
			}

			this.insertFavStmt.bindString(3, st.getRouteTag());
			this.insertFavStmt.bindString(4,
					new Boolean(st.isUsesPreciseStopCode()).toString());

			// A missing dirDetailedNet is rebuilt from the stop row with the same tag and route,
			// expanded by Direction.Expand, and also written back onto st. If no such row exists,
			// the null stop throws and the method returns 0.
			if (st.getDirectionDetailedNet(false) == null
					|| st.getDirectionDetailedNet(false).equals("")) {

				DataHelper dh = Util.dh;
				Stop stop = dh.selectStopRouteTag(st.getTag(), st.getRouteTag());

				st.setDirectionDetailedNet(Direction.Expand(stop
						.getDirectionDetailed()));
			}

			this.insertFavStmt.bindString(5, st.getDirectionDetailedNet(false));

			return this.insertFavStmt.executeInsert();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Removes one favourite by its unique key. A stop whose getDirectionDetailedNet(false) differs
	 * from the stored value removes nothing.
	 */
	public int deleteStop(Stop st) {
		return db.delete(TABLE_FAVS,
				"stopId=? and stop_tag=? and dirDetailedNet=?",
				new String[] { st.getStopId(), st.getRouteTag(),
						st.getDirectionDetailedNet(false) });
	}

	/**
	 * Together with deleteRouteDirections and deleteRouteStops, this clears one route from all
	 * three tables. Each returns its own row count, and stops are matched on stop_tag, which holds
	 * the route tag.
	 */
	public int deleteRouteRoute(String tag) {
		int ret = db.delete(TABLE_ROUTES, "tag=?", new String[] { tag });
		return ret;
	}

	public int deleteRouteDirections(String route_tag) {
		int ret = db.delete(TABLE_DIRECTIONS, "routeTag=?",
				new String[] { route_tag });
		return ret;
	}
	
	public int deleteRouteStops(String stop_tag) {
		int ret = db.delete(TABLE_STOPS, "stop_tag=?", new String[] { stop_tag });
		return ret;
	}

	/**
	 * True when favourites holds the stop's unique key. An IllegalStateException makes Util.dh a
	 * fresh DataHelper before returning false; other failures just return false.
	 */
	public boolean isFavourited(Stop st) {

		try {
			String q = "SELECT * FROM " + TABLE_FAVS
					+ " where stopId=? and stop_tag= ? and dirDetailedNet= ?";

			Cursor cursor = db.rawQuery(q, new String[] {
					String.valueOf(st.getStopId()),
					String.valueOf(st.getRouteTag()),
					String.valueOf(st.getDirectionDetailedNet(false)) });
			boolean isFav = cursor.moveToFirst();

			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			return isFav;
		} catch (IllegalStateException e) {
			Util.dh = new DataHelper(context);
			return false;
		} catch (Exception e) {
			return false;
		}
	}

	// Code related to the nearby window.
	// ==========================================
	public ArrayList<Item> findClosestStopsGivenRoutes(double lng, double lat,
			int maxRoutes, ArrayList<Route> routeListParam, boolean addHeaders) {
		// Keeps the maxRoutes nearest stopss rows among the routes chosen by Route.getWhereClause,
		// then groups them by route. Each slot starts as a "sentinel" at 1e9 metres. Every row
		// replaces the first free sentinel or, once all slots are filled, the farthest kept stop
		// if the new row is nearer. With maxRoutes 2 and distances 300, 100, 200, the slots go
		// [300, s], [300, 100], then [200, 100].
		long timeTemp = System.currentTimeMillis();

		String query = "SELECT * FROM " + TABLE_STOPS
				+ Route.getWhereClause(routeListParam);

		Stop[] stops = new Stop[maxRoutes];

		for (int i = 0; i < maxRoutes; i++) {
			stops[i] = new Stop();

			stops[i].setDistanceBetween((float) 1e9);
			stops[i].setStopId("sentinel");
		}

		Cursor cursor = db.rawQuery(query, null);

		if (cursor.moveToFirst()) {
			do {
				String latStr = cursor.getString(2);
				String lonStr = cursor.getString(3);

				double latStop = Double.parseDouble(latStr);
				double lngStop = Double.parseDouble(lonStr);

				float[] res = new float[1]; // Just to have a place so the
											// results can be put.
				Location.distanceBetween(lat, lng, latStop, lngStop, res);
				float distance = res[0];

				// Slot to replace: a free sentinel or the farthest stop so far.
				int indexGreatest = findGreatestDistanceIndex(stops);

				// Tags beginning with 3 get the night check. A tag that is not a number throws in
				// parseInt and is always kept, as are numeric tags outside 300-385, such as 30.
				if (cursor.getString(7).startsWith("3")) {
					try {
						int routeTag = Integer.parseInt(cursor.getString(7));

						// Routes 300-385 only count at night.
						if (!((routeTag >= 300 && routeTag <= 385) && !Util
								.isNightTime())) {
							reflexAdditionOfNearestStop(stops, cursor,
									distance, indexGreatest);
						}
					} catch (Exception e) {
						reflexAdditionOfNearestStop(stops, cursor, distance,
								indexGreatest);
					}
				} else {
					reflexAdditionOfNearestStop(stops, cursor, distance,
							indexGreatest);
				}

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		// Sorting nearest first puts unfilled sentinels at the end and fixes the order in which
		// routes first appear in the grouping below.
		bubbleSort(stops);

		// hashMap counts stops per direction-plus-route key. The first stop is stored as 0 and
		// each later one as the previous count plus one, and a stop is kept only while that count
		// is below MAX_STOPS_PER_DIR_ROUTE. Each key therefore keeps at most that many stops, the
		// nearest ones.
		HashMap<String, Integer> hashMap = new HashMap<String, Integer>();
		ArrayList<Item> finalList = new ArrayList<Item>();
		LinkedHashMap<String, ArrayList<Stop>> linkedHashMap = new LinkedHashMap<String, ArrayList<Stop>>();
		for (Stop stop : stops) {
			// Slots never filled keep their sentinel and are no stop.
			if ("sentinel".equals(stop.getStopId())) {
				continue;
			}
			String dirShort = stop.getDirectionShort().toString();
			String routeTag = stop.getRouteTag();

			String key = dirShort + routeTag;

			Integer ret = hashMap.get(key);
			if (ret == null) {
				hashMap.put(key, 0);
				addStopToMap(linkedHashMap, stop);
			} else {
				int val = ret + 1;
				if (val < Constants.MAX_STOPS_PER_DIR_ROUTE) {
					addStopToMap(linkedHashMap, stop);
				}
				hashMap.put(key, val);
			}

		}

		// The elapsed time is divided by 1000, so the log shows whole seconds.
		Log.w("TNT-TimeTaken",
				"Time get sort stops info: "
						+ (System.currentTimeMillis() - timeTemp) / 1000);

		// linkedHashMap is keyed by route tag alone, so each route forms one section, placed in
		// order of its nearest stop. With addHeaders, each section starts with a SectionItem
		// titled by that tag.
		for (Map.Entry<String, ArrayList<Stop>> itemSet : linkedHashMap
				.entrySet()) {

			String key = itemSet.getKey();
			ArrayList<Stop> arr = itemSet.getValue();

			if (addHeaders) {
				finalList.add(new SectionItem(key));
			}

			for (Stop index : arr) {
				finalList.add(index);
			}

		}

		return finalList;
	}

	/**
	 * Appends a stop to its route's list, creating the list on first use. The LinkedHashMap
	 * preserves that first-use order.
	 */
	private void addStopToMap(LinkedHashMap<String, ArrayList<Stop>> hashMap,
			Stop stop) {
		String routeTag = stop.getRouteTag();
		if (hashMap.get(routeTag) == null) {
			ArrayList<Stop> tempList = new ArrayList<Stop>();
			tempList.add(stop);
			hashMap.put(routeTag, tempList);
		} else {
			hashMap.get(routeTag).add(stop);
		}
	}

	/**
	 * Linear scan of every stopss row for the single nearest stop, with the same night rule for
	 * routes 300-385 as findClosestStopsGivenRoutes. With no rows, or none allowed, it returns the
	 * placeholder whose stop id is "sentinel" and whose distance is 1e9 metres.
	 */
	public Stop findClosestStop(double lng, double lat) {

		String query = "SELECT * FROM " + TABLE_STOPS;

		Cursor cursor = db.rawQuery(query, null);

		Stop closestStop = new Stop();

		closestStop.setDistanceBetween((float) 1e9);

		closestStop.setStopId("sentinel");

		if (cursor.moveToFirst()) {
			do {

				Log.i("Find", "iterate stop once");

				String latStr = cursor.getString(2);
				String lonStr = cursor.getString(3);

				double latStop = Double.parseDouble(latStr);
				double lngStop = Double.parseDouble(lonStr);

				float[] res = new float[1]; // Just to have a place so the
											// results can be put.
				Location.distanceBetween(lat, lng, latStop, lngStop, res);
				float distance = res[0];

				if (closestStop.getDistanceBetween() > distance) {

					if (cursor.getString(7).startsWith("3")) {
						try {
							int routeTag = Integer.parseInt(cursor.getString(7));

							// Routes 300-385 only count at night.
							if ((routeTag < 300 || routeTag > 385)
									|| Util.isNightTime()) {
								closestStop = setNewStop(cursor, res);
							}
						} catch (Exception e) {
							closestStop = setNewStop(cursor, res);
						}
					} else {
						closestStop = setNewStop(cursor, res);
					}
				}

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return closestStop;

	}

	/**
	 * Copies one stopss row into a new Stop, taking the distance from res[0].
	 */
	private Stop setNewStop(Cursor cursor, float[] res) {
		Stop closestStop = null;
		closestStop = new Stop();
		closestStop.setTag(cursor.getString(0));
		closestStop.setName(cursor.getString(1));
		closestStop.setLat(cursor.getString(2));
		closestStop.setLon(cursor.getString(3));
		closestStop.setStopId(cursor.getString(4));
		closestStop.setCode(cursor.getString(5));
		closestStop.setDirection(cursor.getString(6));
		closestStop.setDirectionDetailed(cursor.getString(8));
		closestStop.setRouteTag(cursor.getString(7));
		closestStop.setDistanceBetween(res[0]);
		return closestStop;
	}

	public void deleteAllFav() {

		db.delete(TABLE_FAVS, null, null);
	}

	/**
	 * Ranks routes by distance from the user and returns maxRoutes entries, nearest first. A
	 * maxRoutes outside 0-100 becomes 10, and if either string fails to parse the count becomes
	 * 50; distanceBetween is otherwise only logged. Slots never filled stay in the result, tagged
	 * "sentinel" with distance 999999999, after every real route.
	 */
	public ArrayList<Route> findClosestRoutesAndStops(double lng, double lat,
			String maxRoutes, String distanceBetween)
			throws CorruptRouteException {
		double lat1;
		double lat2;
		double lon1;
		double lon2;

		int distanceBTWN = 4;
		int maxRoutesNum;
		try {
			distanceBTWN = Integer.parseInt(distanceBetween);

			int num = Integer.parseInt(maxRoutes);

			if (num < 0 || num > 100) {
				num = 10;
			}

			maxRoutesNum = num;
		} catch (Exception e) {
			maxRoutesNum = 50;
		}

		long timeTemp = System.currentTimeMillis();

		String query = null;
		// A non-numeric tag casts to 0 or to its leading number, so it passes the daytime filter
		// unless that number is in 300-385.
		if (Util.isNightTime()) {
			 query = "select * from routes ";
		} else {
			// Routes 300-385 are only included at night.
			 query = "select * from routes where cast(tag as INTEGER) < 300 OR cast(tag as INTEGER) > 385";
		}

		Route[] routes = new Route[maxRoutesNum];

		for (int i = 0; i < maxRoutesNum; i++) {
			routes[i] = new Route();
			routes[i].setDistanceBetween(999999999);
			routes[i].setTag("sentinel");
		}

		Cursor cursor = db.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				String latText1 = cursor.getString(2);

				// A null lat1 or any unparsable coordinate aborts the whole search with
				// CorruptRouteException after an analytics event is sent, so one bad row prevents
				// any result.
				if (latText1 == null) {
					GoogleAnalyticsHelper.trackEvent("nearby_stops_corrupt",
							"null lat");
					throw new CorruptRouteException("Route had malformed data");
				}

				try {
					lat1 = Double.parseDouble(latText1);
					lon1 = Double.parseDouble(cursor.getString(3));
					lat2 = Double.parseDouble(cursor.getString(4));
					lon2 = Double.parseDouble(cursor.getString(5));
				} catch (Exception e) {
					GoogleAnalyticsHelper.trackEvent("nearby_stops_corrupt",
							distanceBetween);
					throw new CorruptRouteException("Route had malformed data");
				}

				// The distance comes from Approximator, using both stored endpoints of the route
				// and the user point. It is compared only against other routes and the sentinel
				// value.
				double dist = Approximator.findClosestDistanceVectorMethod(
						new GeoCoordinate(lat1, lon1), new GeoCoordinate(lat2,
								lon2), new GeoCoordinate(lat, lng));

				// Put the final value in the place of the largest route.
				int indexGreatest = findGreatestDistanceIndex(routes);
				reflexAdditionOfNearestRoute(routes, cursor, dist,
						indexGreatest);

			} while (cursor.moveToNext());

		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		bubbleSort(routes);

		long timeTemp2 = (System.currentTimeMillis() - timeTemp);
		Log.w("TNT-TimeTaken", "Route : " + timeTemp2 + " maxRoutes: "
				+ maxRoutesNum + " distancebetween = " + distanceBTWN);

		return new ArrayList<Route>(Arrays.asList(routes));

	}

	/**
	 * Replaces the chosen slot when it is a sentinel or farther away than the new row; otherwise
	 * the row is dropped. Because the slot is the first sentinel or the farthest stop, the array
	 * holds the nearest rows seen so far.
	 */
	private void reflexAdditionOfNearestStop(Stop[] stops, Cursor cursor,
			float distance, int indexGreatest) {
		if (stops[indexGreatest].getDistanceBetween() > distance
				|| stops[indexGreatest].getStopId().compareTo("sentinel") == 0) {
			Stop s = makeNewStop(cursor, distance);
			stops[indexGreatest] = s;
		}
	}

	/**
	 * Same rule as reflexAdditionOfNearestStop, applied to routes, with sentinels recognised by
	 * tag.
	 */
	private void reflexAdditionOfNearestRoute(Route[] routes, Cursor cursor,
			double dist, int indexGreatest) {
		if (routes[indexGreatest].getDistanceBetween() > dist
				|| routes[indexGreatest].getTag().compareTo("sentinel") == 0) {
			Route r = makeNewRoute(cursor, dist);
			routes[indexGreatest] = r;
		}
	}

	/**
	 * Sorts in place by ascending distance. It swaps only when the left value is strictly greater,
	 * so stops at equal distance keep their order; e.g. [300, 100, 300] becomes [100, 300, 300],
	 * with the two 300s in their earlier order.
	 */
	public void bubbleSort(Stop[] stops) {
		int n = stops.length;
		Stop temp = null;
		for (int i = 0; i < n; i++) {
			for (int j = (n - 1); j > i; j--) {
				if (stops[j - 1].getDistanceBetween() > stops[j]
						.getDistanceBetween()) {
					// swap
					temp = stops[j];
					stops[j] = stops[j - 1];
					stops[j - 1] = temp;
				}
			}
		}
	}

	/**
	 * Route counterpart of bubbleSort(Stop[]), with the same ascending, stable order.
	 */
	public void bubbleSort(Route[] routes) {
		int n = routes.length;
		Route temp = null;
		for (int i = 0; i < n; i++) {
			for (int j = (n - 1); j > i; j--) {
				if (routes[j - 1].getDistanceBetween() > routes[j]
						.getDistanceBetween()) {
					// swap
					temp = routes[j];
					routes[j] = routes[j - 1];
					routes[j - 1] = temp;
				}
			}
		}
	}

	/**
	 * Returns the first sentinel slot if there is one; otherwise the slot with the largest
	 * distance, choosing the earliest on ties. E.g. distances [5, 9, 9] give 1, and [5, sentinel,
	 * 9] also gives 1, returned at once. An empty array gives 0.
	 */
	private int findGreatestDistanceIndex(Stop[] stops) {
		int indexGreatest = 0;
		for (int i = 0; i < stops.length; i++) {
			Stop s = stops[i];

			if (s.getStopId().compareTo("sentinel") == 0) {
				return i;
			}

			if (s.getDistanceBetween() > stops[indexGreatest]
					.getDistanceBetween()) {
				indexGreatest = i;
			}
		}
		return indexGreatest;
	}

	/**
	 * Route version of the slot search: the first "sentinel" tag, else the farthest route,
	 * earliest on ties.
	 */
	private int findGreatestDistanceIndex(Route[] routes) {
		int indexGreatest = 0;
		for (int i = 0; i < routes.length; i++) {
			Route r = routes[i];

			if (r.getTag().compareTo("sentinel") == 0) {
				return i;
			}

			if (r.getDistanceBetween() > routes[indexGreatest]
					.getDistanceBetween()) {
				indexGreatest = i;
			}
		}
		return indexGreatest;
	}

	/**
	 * Builds a Stop from the current stopss row by column positions 0-8 and attaches the computed
	 * distance.
	 */
	private Stop makeNewStop(Cursor cursor, float distance) {

		Stop s = new Stop();

		s.setTag(cursor.getString(0));
		s.setName(cursor.getString(1));
		s.setLat(cursor.getString(2));
		s.setLon(cursor.getString(3));
		s.setStopId(cursor.getString(4));
		s.setCode(cursor.getString(5));
		s.setDirection(cursor.getString(6));
		s.setRouteTag(cursor.getString(7));
		s.setDirectionDetailed(cursor.getString(8));
		s.setDistanceBetween(distance);

		return s;
	}

	/**
	 * Keeps only the tag, title and distance. The endpoint coordinates are set to null, so callers
	 * get no coordinates from these routes.
	 */
	private Route makeNewRoute(Cursor cursor, double dist) {

		Route r = new Route();

		String tag = cursor.getString(0);
		String title = cursor.getString(1);

		r.setTag(tag);
		r.setTitle(title);
		r.setLat1(null);
		r.setLon1(null);
		r.setLat2(null);
		r.setLon2(null);
		r.setDistanceBetween(dist);

		return r;
	}

	// Code related to directions
	// ==========================================
	public boolean hasRoute(String tag) {
		// Exact match on the unique tag column; returns true on the first hit.
		String q = "SELECT * FROM " + TABLE_ROUTES + " WHERE tag=?";

		Cursor cursor = db.rawQuery(q, new String[] { String.valueOf(tag) });

		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return false;
	}

	/**
	 * True when the directions table has any row at all, regardless of route.
	 */
	public boolean hasDirection() {

		String q = "SELECT * FROM " + TABLE_DIRECTIONS;

		Cursor cursor = db.rawQuery(q, null);
		if (cursor.moveToFirst()) {
			cursor.close();
			return true;
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return false;
	}

	/**
	 * Needs ihInsertRoute, which is set up only in old mode. It returns the constant 1 rather than
	 * a row id.
	 */
	public long insertRoute(Route rt) {
		ihInsertRoute.prepareForInsert();
		ihInsertRoute.bind(routeTagCol, rt.getTag());
		ihInsertRoute.bind(routeTitleCol, rt.getTitle());
		ihInsertRoute.bind(routeLatCol1, rt.getLat1());
		ihInsertRoute.bind(routeLonCol1, rt.getLon1());
		ihInsertRoute.bind(routeLatCol2, rt.getLat2());
		ihInsertRoute.bind(routeLonCol2, rt.getLon2());
		ihInsertRoute.execute();
		return 1L;
	}

	/**
	 * Directions for one route, ordered by name. An empty result throws NoEntriesDBException, so a
	 * route without directions is an error, never an empty list.
	 */
	public ArrayList<Direction> selectAllDirections(String routeTag)
			throws NoEntriesDBException {
		ArrayList<Direction> list = new ArrayList<Direction>();
		String[] args = new String[] { routeTag };
		String[] columns = new String[] { "tag", "title", "name", "stops",
				"routeTag", "useForUI" };
		String coluThingy = "routeTag=?";
		Cursor cursor = db.query(TABLE_DIRECTIONS, columns, coluThingy, args,
				null, null, "name");
		if (cursor.moveToFirst()) {
			do {

				Direction d = new Direction();

				d.setTag(cursor.getString(0));
				d.setTitle(cursor.getString(1));
				d.setName(cursor.getString(2));

				String stopsStr = cursor.getString(3);
				d.setStrRawStops(stopsStr);
				d.setRouteTag(cursor.getString(4));
				d.setUseForUI(cursor.getString(5));

				list.add(d);

			} while (cursor.moveToNext());
		}
		cursor.close();
		if (list.size() == 0) {
			throw new NoEntriesDBException(
					"There was more than one route with tag or "
							+ "there was a problem finding a route with tag: "
							+ routeTag);
		}
		return list;
	}

	public Direction selectDirection(String dirTag) throws NoEntriesDBException {

		Direction res = null;
		String[] args = new String[] { dirTag };
		String[] columns = new String[] { "tag", "title", "name", "stops",
				"routeTag", "useForUI" };
		// Matches on the name column, which insertDirection fills from the Direction's title.
		// Returns the first match, or null when there is none.
		String coluThingy = "name=?";
		Cursor cursor = db.query(TABLE_DIRECTIONS, columns, coluThingy, args,
				null, null, null);
		if (cursor.moveToFirst()) {

			Direction d = new Direction();

			d.setTag(cursor.getString(0));
			d.setTitle(cursor.getString(1));
			d.setName(cursor.getString(2));

			String stopsStr = cursor.getString(3);
			d.setStrRawStops(stopsStr);
			d.setRouteTag(cursor.getString(4));
			d.setUseForUI(cursor.getString(5));

			res = d;
		}
		cursor.close();
		return res;
	}

	/**
	 * Returns the first stopss row with this tag, or null. Tag is not unique and the query has no
	 * ORDER BY, so with several matches the row returned is whichever SQLite yields first.
	 */
	public Stop selectStopByTag(String stopTag) {
		String[] args = new String[] { stopTag };
		String coluThingy = "tag=?";

		return _selectStop(coluThingy, args);
	}

	public long insertDirection(Direction d) {
		ihInsertDir.prepareForInsert();
		ihInsertDir.bind(dirTagCol, d.getTag());
		// The title column holds the name and the name column the title.
		ihInsertDir.bind(dirTitleCol, d.getName());
		ihInsertDir.bind(nameCol, d.getTitle());
		// Stops are stored as a single string from getStopsAsString, which selectAllDirections and
		// selectDirection hand back through setStrRawStops.
		ihInsertDir.bind(stopsCol, d.getStopsAsString());
		ihInsertDir.bind(dirUseForUI, d.getUseForUI());
		ihInsertDir.bind(routeTagDirCol, d.getRouteTag());
		ihInsertDir.execute();
		return 1L;
	}

	public Stop selectStopWithTagIDAndDirDetailed(String tag,
			String directionDetailed) {
		String[] args = new String[] { tag, directionDetailed };
		String coluThingy = "tag=? and directionDetailed=?";

		return _selectStop(coluThingy, args);
	}

	public Stop selectStopIdDirDetailed(String stopID, String directionDetailed) {
		String[] args = new String[] { stopID, directionDetailed };
		String coluThingy = "stopId=? and directionDetailed=?";

		return _selectStop(coluThingy, args);
	}

	public Stop selectStopRouteTag(String tag, String routeTag) {
		String[] args = new String[] { tag, routeTag };
		String coluThingy = "tag=? and stop_tag=?";

		return _selectStop(coluThingy, args);
	}

	/**
	 * Shared by the selectStop* lookups. Runs the given where clause on stopss and maps only the
	 * first row, in the fixed column order, or returns null when nothing matches.
	 */
	private Stop _selectStop(String coluThingy, String[] args) {
		Stop st = null;
		String[] columns = new String[] { "tag", "title", "lat", "lon",
				"stopId", "code", "direction", "stop_tag", "directionDetailed" };
		Cursor cursor = db
				.query(TABLE_STOPS, columns, coluThingy, args, null, null, null);
		if (cursor.moveToFirst()) {

			st = new Stop();

			st.setTag(cursor.getString(0));
			st.setName(cursor.getString(1));
			st.setLat(cursor.getString(2));
			st.setLon(cursor.getString(3));
			st.setStopId(cursor.getString(4));
			st.setCode(cursor.getString(5));
			st.setDirection(cursor.getString(6));
			st.setRouteTag(cursor.getString(7));
			st.setDirectionDetailed(cursor.getString(8));
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return st;
	}

	/**
	 * Creates the version row with id "master" and version "-1". updateVersion and isAtVersion act
	 * only on that id, so this must run first or updates change nothing. A second call adds
	 * another master row, because the table has no unique key.
	 */
	public long insertVersion() {
		SQLiteStatement statement = db.compileStatement(INSERT_VERSION);
		String id = "master";
		statement.bindString(1, "-1");
		statement.bindString(2, id);
		return statement.executeInsert();
	}

	/**
	 * Returns the number of master rows updated; 0 means insertVersion has not run yet.
	 */
	public int updateVersion(String newStatus) {
		ContentValues cv = new ContentValues(1);
		cv.put("versionNumber", newStatus);

		String id = "master";

		int i = db.update(TABLE_VERSION, cv, "id=?", new String[] { id });
		return i;
	}

	/**
	 * True only when a master row holds exactly versionNum as text. A null argument becomes
	 * "null".
	 */
	public boolean isAtVersion(String versionNum) {
		boolean isAtVersion = false;

		String q = "SELECT * FROM " + TABLE_VERSION + " where id='master"
				+ "' and versionNumber= ?";

		Cursor cursor = db.rawQuery(q, new String[] { String.valueOf(versionNum) });
		if (cursor.moveToFirst()) {
			isAtVersion = true;
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return isAtVersion;
	}

	/**
	 * Matches a direction whose tag starts with the given tag and whose title equals
	 * short_direction. LIKE makes this a prefix test that ignores ASCII case, so tag "5" also
	 * matches tags beginning "50", and % or _ inside tag act as wildcards.
	 */
	public boolean dirMatch(String short_direction, String tag) {

		boolean isFav = false;

		String query = "SELECT * FROM " + TABLE_DIRECTIONS + " where tag like ?"
				+ " and title = ?";

		Cursor cursor = db.rawQuery(query, new String[] { tag + "%",
				String.valueOf(short_direction) });
		if (cursor.moveToFirst()) {
			isFav = true;
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return isFav;
	}

	/**
	 * Check if the parameter is a valid direction.
	 */
	public boolean isValidDirection(String name) {
		try {
			// Matches on the name column, which holds the Direction's title. Any failure returns
			// false.
			String query = "SELECT * FROM " + TABLE_DIRECTIONS
					+ " where name = ?;";

			Cursor cursor = db.rawQuery(query, new String[] { String.valueOf(name) });

			if (cursor.moveToFirst()) {

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				return true;
			}

			cursor.close();
			return false;
		} catch (Exception e) {
			return false;
		}

	}

	public boolean hasAllRoutes() {
		return NUM_ROUTES_SUPPOSED == getNumRoutes();
	}

	/**
	 * Returns the row count of routes, or -1 if the query fails. The inner catch closes the
	 * cursor, and the outer one swallows anything left.
	 */
	public int getNumRoutes() {
		int num = -1;
		try {

			Cursor cursor = null;
			try {
				cursor = db.rawQuery("SELECT count(*) FROM routes;", null);

				cursor.moveToFirst();

				num = cursor.getInt(0);

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			} catch (Exception e) {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		} catch (Exception e) {
		}
		return num;
	}

	/**
	 * Opens the database at DATABASE_VERSION. A fresh install gets empty tables from onCreate. A
	 * version change replaces the file through the enclosing class's copy in onUpgrade and sets
	 * replaced, so that the constructor reopens.
	 */
	public static class OpenHelper extends SQLiteOpenHelper {

		DataHelper dh = null;
		boolean replaced;

		OpenHelper(Context context, DataHelper helper) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);

			// The helper argument is not read. dh comes from the static thisDH, which the
			// DataHelper constructor sets before building this helper.
			dh = thisDH;
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);

			// Write-ahead logging is turned off on each open, so the database uses a rollback
			// journal and keeps committed data in the single file that copyDataBase writes.
			db.disableWriteAheadLogging();
		}

		/**
		 * Called when the database is created for the first time. This is where
		 * the creation of tables and the initial population of the tables
		 * should happen.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// Schema for a fresh install: the old stops table is UNIQUE on stop_id, routes UNIQUE
			// on tag, favourites UNIQUE on (stopId, stop_tag, dirDetailedNet), and stopss,
			// directions and version have no key. Coordinates are VARCHAR, so readers parse them
			// with Double.parseDouble, and SQLite does not enforce the VARCHAR lengths.
			db.execSQL("CREATE TABLE " + TABLE_NAME
					+ " (stop_id VARCHAR(25) UNIQUE, name TEXT, code TEXT)");

			// Routes
			db.execSQL("CREATE TABLE "
					+ TABLE_ROUTES
					+ " (tag VARCHAR(25) UNIQUE, title VARCHAR(100), "
					+ " lat1 VARCHAR(40)," + " lon1 VARCHAR(40), "
					+ " lat2 VARCHAR(40)," + " lon2 VARCHAR(40) " + ")");

			// Stops
			db.execSQL("CREATE TABLE "
					+ TABLE_STOPS
					+ " (tag VARCHAR(50), title VARCHAR(140) , lat VARCHAR(40),"
					+ "lon VARCHAR(40), stopId VARCHAR(50), code VARCHAR(10)"
					+ ",direction VARCHAR(25), stop_tag VARCHAR(50), directionDetailed VARCHAR(120) "
					+ " )");

			// Favourites
			db.execSQL("CREATE TABLE "
					+ TABLE_FAVS
					+ " (stopId VARCHAR(25), customName VARCHAR(50), stop_tag VARCHAR(50), usesPreciseStopCode VARCHAR(50)"
					+ ", dirDetailedNet VARCHAR(150)"
					+ ", UNIQUE(stopId, stop_tag, dirDetailedNet) " + ")");

			// Directions
			db.execSQL("CREATE TABLE "
					+ TABLE_DIRECTIONS
					+ " (tag VARCHAR(25), title VARCHAR(100), name VARCHAR(100), "
					+ "stops TEXT, routeTag VARCHAR(50), useForUI VARCHAR(6))");

			// Version
			db.execSQL("CREATE TABLE " + TABLE_VERSION
					+ " (versionNumber VARCHAR(5), id VARCHAR(10))");
		}

		/**
		 * Called when the database needs to be upgraded. Unless the old DB
		 * method is in use, the database is deleted, copied again from the
		 * bundled asset and reopened.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Runs inside getWritableDatabase, so it relies on thisDH and the static context
			// already being set, and copies without opening the helper again. A failed copy
			// becomes an Error.
			if (!USE_OLD_DB_METHOD) {
				// deleteDatabase removes the file the helper has open. After the copy,
				// openDataBase points the static db at the new file, and replaced tells the
				// constructor to reopen the helper too. The SQLException catch only rethrows.
				context.deleteDatabase(DATABASE_NAME);
				DataHelper helper = thisDH;
				try {
					helper.copyDataBase();
					replaced = true;
				} catch (IOException e) {
					throw new Error("Unable to create database");
				}

				try {
					helper.openDataBase();
				} catch (SQLException sqle) {
					throw sqle;
				}
			}
		}

		/**
		 * Closes the shared static db as well as the helper's own connection. Queries through db
		 * then fail until a new DataHelper or openDataBase sets it again.
		 */
		@Override
		public synchronized void close() {
			if (db != null)
				db.close();
			super.close();
		}
	}

}
