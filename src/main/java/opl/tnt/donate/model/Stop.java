/*
 * Models a transit stop on one route: its location, direction text, display names and any attached
 * arrival predictions. getTextDelimitedFormat writes the persisted fields in a fixed order, and
 * arrayToStop reads them back by index, so the two must change together. The display helpers
 * rewrite direction strings into short HTML fragments. getTimes renders the predictions vector
 * either as a countdown or as clock times, showing at most MAX_STOP_PREDICTIONS entries.
 */
package opl.tnt.donate.model;

import android.graphics.drawable.Drawable;
import android.text.Html;

import java.util.Vector;

import opl.tnt.donate.pred.PredictionP;
import opl.tnt.donate.stoplist.Item;

public class Stop implements Item {

	private String name = ""; // intersection
	private String stopId = ""; // SMS Stop ID
	private String code = ""; // [route] destination
	private String lon = "";
	private String lat = "";
	private String tag = ""; // Actual stop ID, unique
	private String direction = ""; // eg: northbound
	private String routeTag = "";
	private String customName = ""; // Renamed stop
	/**
	 * Defaults to true until a caller or arrayToStop sets it.
	 */
	private boolean usesPreciseStopCode = true;
	private Drawable dirIcon = null;
	private String directionDetailed = "";
	private String infoFavouritesRouteDetailed = "";
	/**
	 * Starts empty, so getTimes shows N/A until setPredictions supplies data.
	 */
	private Vector<PredictionP> predictions = new Vector<PredictionP>();
	private double distanceBetween;
	private String directionDetailedNet = "";
	private String dirTagNet = ""; // I.e. "29_0_29B"
	/**
	 * Unlike the string fields above, this starts as null.
	 */
	private String firstVehicle = null; // V# being next bus
	
	private SubPrediction subP = null;

	/**
	 * Both time formatters stop after the fifth entry, because the loop breaks once i reaches this
	 * value after an entry is appended.
	 */
	static final int MAX_STOP_PREDICTIONS = 5;

	public Stop() {
	}

	public Stop(String stopId, String stopName, String stopCode) {
		this.setStopId(stopId);
		this.setName(stopName);
		this.setCode(stopCode);
	}

	public Stop(String StopId, String StopName, String StopCode,
			String StopLon, String StopLat, String StopTag, String Direction, String RouteTag, String CustomName) {
		this.stopId = StopId;
		this.name = StopName;
		this.code = StopCode;
		this.lon = StopLon;
		this.lat = StopLat;
		this.tag = StopTag;
		this.direction = Direction;
		this.routeTag = RouteTag;
		this.customName = CustomName;
	}
	
	/**
	 * Joins the stop tag and the route tag, so the same physical stop on two routes yields two
	 * different keys.
	 */
	public String getKey() {
		return tag + routeTag;
	}

	public void setStopId(String stopId) {
		this.stopId = stopId;
	}

	public String getStopId() {
		return stopId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	@Override
	public String toString() {
		return getName();
	}

	public void setLon(String lon) {
		this.lon = lon;
	}

	public String getLon() {
		return lon;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLat() {
		return lat;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}
	
	public void setDirectionDetailed(String direction) {
		this.directionDetailed = direction;
	}
	
	public String getDirection() {
		return this.direction;
	}

	/**
	 * Copies only identity, location and direction fields. customName, the precise-code flag,
	 * predictions, icon, net direction, dirTagNet, firstVehicle and subP keep their defaults in
	 * the copy.
	 */
	public Stop copy() {
		Stop s = new Stop();
		s.name = name;
		s.stopId = stopId;
		s.code = code;
		s.direction = direction;
		s.directionDetailed = directionDetailed;
		s.tag = tag;
		s.lon = lon;
		s.lat = lat;
		s.routeTag = routeTag;
		return s;
	}

	public void setRouteTag(String routeTag) {
		this.routeTag = routeTag;
	}

	public String getRouteTag() {
		return routeTag;
	}

	/**
	 * A null direction becomes "no direction", because the first check replaces it before the
	 * later empty-string check runs. customName and directionDetailedNet are not touched.
	 */
	public void fixNullEntries() {
		if (code == null)
			code = "";
		if (direction == null)
			direction = "no direction";
        if (stopId == null)
            stopId = "";
        if (name == null)
            name = "";
        if (lon == null)
            lon = "";
        if (lat == null)
            lat = "";
        if (tag == null)
            tag = "";
        if (direction == null)
            direction = "";
        if(directionDetailed == null)
        	directionDetailed = "";
        if (routeTag == null)
            routeTag = "";
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getCustomName() {
		return customName;
	}

	/**
	 * Example: route "29", direction "Northbound", name "Main St" gives "29 N Main St".
	 */
	public String getQuickInfo() {
		return routeTag + " " + getDirectionShort() + " " + getName();
 
	}

	public String getLongInfoWithLabels() {
		return "ROUTE: " + routeTag + "\n" + "DIRECTION: " + directionDetailed + "\n" + "STOP: " + name + "\nSMS CODE: "
				+ stopId + "\n";
	}

	public String getLongInfo() {
		return routeTag + "\n" + directionDetailed + "\n" + name + "\n" + stopId + " (SMS code)\n";
	}

	public void setDistanceBetween(float distance) {
		this.distanceBetween=distance;
	}

	public double getDistanceBetween() {
		return distanceBetween;
	}

	public void setUsesPreciseStopCode(boolean usesPreciseStopCode) {
		this.usesPreciseStopCode = usesPreciseStopCode;
	}

	public boolean isUsesPreciseStopCode() {
		return usesPreciseStopCode;
	}

	@Override
	public boolean isRouteTitle() {
		return false;
	}
	
	/**
	 * Falls back to the plain direction when no detailed text is set. Otherwise it shortens
	 * "towards" to "to" and "Station" to "Stn". getDirectionDetailedLong reverses this, matching "
	 * to " with spaces so words that merely contain "to" are left alone.
	 */
	public String getDirectionDetailed() {
		if(this.directionDetailed.length() == 0) return direction;
		return directionDetailed.replace("towards", "to").replace("Station", "Stn");
	}

	public String getDirectionDetailedLong() {
		if(this.directionDetailed.length() == 0) return direction;
		return directionDetailed.replace(" to ", " towards ").replace("Stn", "Station");
	}

	
	public String getDirectionDetailedActual() {
		if(this.directionDetailed.length() == 0) return direction; 
		return directionDetailed;
	}

	/**
	 * The conversion gives integer microdegrees: "43.65" becomes 43650000. An empty or unparseable
	 * value yields 0 instead of throwing.
	 */
	public int getGeoPointLat() {
		double lati = 0;
		try { lati = Double.parseDouble(lat); } catch (Exception ex) {}
		return (int) (lati * 1E6);
	} 

	public int getGeoPointLon() {
		double longi = 0;
		try { longi = Double.parseDouble(lon); } catch (Exception ex) {}
		return (int) (longi * 1E6);
	}
		
	/**
	 * The field order here must match the indices read in arrayToStop. directionDetailed is not
	 * written. The delimiter must not occur inside any field, or the split on reading shifts every
	 * later index.
	 */
	public String getTextDelimitedFormat(String delimiter) {
		String result = "";
		result += stopId + delimiter;
		result += name + delimiter;
		result += code + delimiter;
		result += lon + delimiter;
		result += lat + delimiter;
		result += tag + delimiter;
		result += direction + delimiter;
		result += routeTag + delimiter;
		result += customName + delimiter;
		result += String.valueOf(usesPreciseStopCode) + delimiter;
		result += directionDetailedNet;
		return result;
	}

	/**
	 * Needs at least ten elements or indexing throws. The eleventh, the net direction, is
	 * optional. Any flag text other than "true", ignoring case, reads as false.
	 */
	public static Stop arrayToStop(String[] dump) {
		Stop s = new Stop();
		
		s.setCode(dump[2]);
		s.setCustomName(dump[8]);
		s.setDirection(dump[6]);
		s.setLat(dump[4]);
		s.setLon(dump[3]);
		s.setStopId(dump[0]);
		s.setName(dump[1]);
		s.setRouteTag(dump[7]);
		s.setTag(dump[5]);
		s.setUsesPreciseStopCode(Boolean.parseBoolean(dump[9]));
        if(dump.length == 11) {
            s.setDirectionDetailedNet(dump[10]);
        } else {
            s.setDirectionDetailedNet("");
        }
		return s;
	}

	/**
	 * Returns the first letter of the direction. It returns "?" when the direction is empty or
	 * null, because substring or the null dereference throws and the exception is swallowed.
	 */
	public CharSequence getDirectionShort() {
		try {
			return direction.substring(0,1);
		} catch(Exception err) { }
		return "?";
	}

	public void setInfoFavouritesRouteDetailed(String infoFavoritesRouteDetailed) {
		this.infoFavouritesRouteDetailed = infoFavoritesRouteDetailed;
	}
	
	/**
	 * Outside the splash view the result is computed once and cached in
	 * infoFavouritesRouteDetailed, so later changes to directionDetailed do not show. Example: "10
	 * - 10 - towards Bar Station" splits into three chunks. The first two match, so skip is 1 and
	 * the text is "to Bar Stn", which renders as "<b>to</b><small> Bar Stn</small>". A text with
	 * no dash returns the route tag and caches nothing.
	 */
	public CharSequence getRouteDetailed(boolean fromSplash) {
		if(fromSplash) { 
			return Html.fromHtml("<b>"+ routeTag + "</b>");
		}
		if(infoFavouritesRouteDetailed == null || infoFavouritesRouteDetailed.length() == 0) { 
			String[] chunks =  directionDetailed.split("-");
			if(chunks.length <= 1) return getRouteTag();
			// Skips a second chunk that only repeats the first, such as a route number written
			// twice.
			int skip = chunks.length > 2 && chunks[0].trim().equalsIgnoreCase(chunks[1].trim()) ? 1 : 0;
			infoFavouritesRouteDetailed = chunks[1+skip].trim().replace("towards", "to").replace("Station", "Stn"); 
			String[] chunks2 = infoFavouritesRouteDetailed.split(" ");
			int i = 0;
			for (String s : chunks2) {
				 if(i == 0) infoFavouritesRouteDetailed = "<b>" + s + "</b><small>"; 
				 else 
					 infoFavouritesRouteDetailed = infoFavouritesRouteDetailed + " " + s;
				 i++;
			}
			infoFavouritesRouteDetailed = infoFavouritesRouteDetailed + "</small>";
		}	
		return Html.fromHtml(infoFavouritesRouteDetailed);
	}
	

	/**
	 * Reformats only when the text splits into exactly two dash-separated parts. Any other input,
	 * or an exception such as a null argument, returns the argument unchanged. Example with
	 * firstBold false: "10 - towards Bar Station" becomes "to Bar Stn", then "<b>to</b><small> Bar
	 * Stn</small>". With firstBold true the prefix chunk is kept and the first two words are
	 * bolded.
	 */
	public static String formatDirection(String direction, boolean firstBold) {
		try { 
			String result = "";
			String[] chunks =  direction.split("-");
			if(chunks.length == 2) {
				direction = (firstBold ? chunks[0] : "") + chunks[1].trim().replace("towards", "to").replace("Station", "Stn"); 
				String[] chunks2 = direction.split(" ");
				int i = 0;
				for (String s : chunks2) {
					 if(i == 0) {
						 if(firstBold) result = "<b>" + s + " ";
						 else result = "<b>" + s + "</b><small>";
					 } else if(i == 1 && firstBold) {
						 	result += "<b>" + s + "</b><small>";
					 }
					 else 
						 result += " " + s;
					 i++;
				}
				result += "</small>";
				return result;
			} 
		} catch(Exception ex) {
			
		}
		return direction;
	}

	public void setDirIcon(Drawable d) {
		this.dirIcon = d;
	}

	public Drawable getDirIcon() {
		return this.dirIcon;
	}
	
	public void setPredictions(Vector<PredictionP> ps) {
		predictions=ps;
	}
	
	public Vector<PredictionP> getPredictions() {
		return predictions;
	}
	
	// Second flag switches from the countdown view to the clock-time view
	public CharSequence getTimes(boolean showDue, boolean USE_SECONDS) {
		// The result always ends in a line break, even for the grey N/A shown when there are no
		// predictions.
		String s = "";
			
		if(predictions.size() == 0) {
			s = "<font color='grey'>N/A</font>";
		} else if(predictions.size() > 0) {
			if(!USE_SECONDS) {
				s = getTimesCountDown(showDue, MAX_STOP_PREDICTIONS);
			}
			else  s = getTimesClock(MAX_STOP_PREDICTIONS);
		}
		
		s += "<br>";
		return s;
	}
	
	@SuppressWarnings("unused")
	private String getTimesClockOld(int max) {
		int i = 0;
	
	
		int max2 = predictions.size();
		String s = "", color;
		for(PredictionP p : predictions) {
			int mins = p.getMinutes();
			int secs = p.getSeconds();
			color = "<font color='" + Prediction.getColor(mins)+"'>";
			
			if(i == 0) s += "<big><b>";
			if(mins == 0  && max2 == 1) {
				s += "<font color='red'>"+p.getClockTime() + "</font>"; 
			} else if(mins == 0) {
				s += "<font color='red'>"+p.getClockTime() + "</font><br>";
			} else {
				
				if(i == 0) {
					s += color + p.getClockTime() + "<br></font>"; 
				} else {
					s += color + p.getClockTime() + "</font>";
				}
			}
			if(i == 0) s += "</b></big>";
			
			i++;
			if( (i+1) > max) break;  
			if(max2 > 0 && i < max2 && i != 1) {
				s +=", ";
			}
		} 
		return s;
	}

	/**
	 * Only the first entry is enlarged and shows seconds. Every entry carries clock time, vehicle
	 * and run number and ends in its own line break, so no commas are added.
	 */
	private String getTimesClock(int max) {
		int i = 0;
		int max2 = predictions.size();
		String s = "", color;
		for(PredictionP p : predictions) {
			int mins = p.getMinutes();
			int secs = p.getSeconds();
		
			color = "<font color='" + Prediction.getColor(mins)+"'>";
			
			if(i == 0) s += "<big><b>";
			if(i == 0) {
				s += color + Prediction.cleanFormat(mins) + getSecondsComponentString(secs)
						+  " <small><small>min (" 
						+ p.getClockTime() + ""
						+ ", V#"
						+ p.getVehicle()
						+ ", R#"
						+ p.getRunNumber()
						+ ") " 
						+ "</small></small><br></font>"; 
			} else {
				s += color + Prediction.cleanFormat(mins) + " <small>min (" 
						+ p.getClockTime()
						+ ", V#"
						+ p.getVehicle()
						+ ", R# "
						+ p.getRunNumber()
						+ ") "   
						+ "</small></font><br>";
			}
			 
			if(i == 0) s += "</b></big>";
			
			i++;
			if( (i+1) > max) break;  
		} 
		return s;
	}


	/**
	 * With showDue, a zero-minute entry shows a red Due. The first normal entry ends in a line
	 * break, so commas are only written after the second and later entries, and only when another
	 * entry follows. Example with three predictions of 3, 8 and 12 minutes: the first entry on its
	 * own line, then the second and third joined by a comma.
	 */
	private String getTimesCountDown(boolean showDue, int max) { 
		
		
			int i = 0;
		
		
			int max2 = predictions.size();
			String s = "", color;
			for(PredictionP p : predictions) {
				int mins = p.getMinutes();
				int secs = p.getSeconds();
				color = "<font color='" + Prediction.getColor(mins)+"'>";
				
				if(i == 0) s += "<big><b>";
				if(mins == 0  && max2 == 1 && showDue) {
					s += "<font color='red'>Due</font>"; 
				} else if(mins == 0 && showDue) {
					 s += "<font color='red'>Due</font><br>";
				} else {
					
					if(i == 0) {
						s += color + Prediction.cleanFormat(mins) + getSecondsComponentString(secs) 
									+ " <small>min</small><br></font>"; 
					} else {
						s += color + Prediction.cleanFormat(mins) + " <small>min</small></font>";
					}
				}
				if(i == 0) s += "</b></big>";
				
				i++;
				if( (i+1) > max) break;  
				if(max2 > 0 && i < max2 && i != 1) {
					s +=", ";
				}
			} 
			return s;
		}



	
	/**
	 * Example: 125 seconds gives "<small>:05</small>".
	 */
	public static String getSecondsComponentString(int seconds) {
		return  "<small>:" 
				+ String.format("%02d", getSecondsComponent(seconds)) 
				+ "</small>";
	}
	public static int getSecondsComponent(int seconds) { 
		try {
			return seconds % 60;
		} catch(Exception err) {
			
		}
		return 0;
	}

    public void setDirectionDetailedNet(String netDir) {
        this.directionDetailedNet = netDir;
    }

    /**
     * With fixIt, an empty or null net direction is filled from Direction.Expand of the actual
     * detailed direction and stored. Later calls therefore see the filled value even without the
     * flag.
     */
    public String getDirectionDetailedNet(boolean fixIt) {
        if(fixIt) {
        	String net = directionDetailedNet;
        	if(net == null || net.equals("")) {
        		directionDetailedNet = Direction.Expand(getDirectionDetailedActual());
        	}
        }
		return directionDetailedNet;
	}
	
	public void setDirTagNet(String s) {
		this.dirTagNet = s;
	}

	public String getDirTagNet() {
		return this.dirTagNet;
	}

	public void setFirstVehicle(String vehicle) {
		this.firstVehicle = vehicle;
	}
	
	public String getFirstVehicle() {
		return this.firstVehicle;
	}

	public void setSubP(SubPrediction sub) {
		this.subP = sub;
	}

	public SubPrediction getSubP() {
		return	subP;
	}
}
