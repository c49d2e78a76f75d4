/*
 * Fetches XML documents over HTTP and turns them into model objects using Android's SAX element
 * listeners: route layouts with stops and directions, arrival predictions, vehicle positions,
 * route tags, status lists and weather. Every parse method follows the same path. It opens the URL
 * into the shared xmlInputStream field, registers start and end listeners on a tree of RootElement
 * children, runs Xml.parse as UTF-8, then closes the stream in a finally block. Most start
 * listeners fill one reused holder from attributes, and end listeners store a copy of it, so later
 * elements do not alter entries already stored. Open and parse failures are rethrown as
 * RuntimeException.
 */
package opl.tnt.donate.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Status;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.SubPrediction;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.model.Weather;
import opl.tnt.donate.pred.DirectionP;
import opl.tnt.donate.pred.PredictionP;
import opl.tnt.donate.pred.PredictionsP;
import opl.tnt.donate.util.CrashReporter;

import org.xml.sax.Attributes;

public class AndroidSaxFeedParser extends BaseFeedParser {
	/**
	 * Stream of the parse in progress. Each parse method sets it and closeStream closes it, so it
	 * always refers to the most recently opened connection.
	 */
	InputStream xmlInputStream;
	URL xmlURL;

	String uri = "";
	static final String blank = "";
	static final String BODY = "body";
	/**
	 * These are static, so every instance shares them. They carry the enclosing direction's values
	 * from a direction's start listener to the listeners of its nested elements, and parseRoute
	 * and parsePredictions overwrite them on each direction.
	 */
	static String CURR_DIRECTION = "";
	static String CURR_DIRECTION_DETAILED_TAG = "";
	static String CURR_DIRECTION_PREDICTIONS = "";
	/**
	 * Index 0 holds the current direction's title and index 1 its useForUI attribute text;
	 * parseRoute's direction start listener sets both together.
	 */
	static String[] CURR_DIRECTION_DETAILED = new String[] { "", "" };

	/**
	 * The base class checks and stores feedUrl, but the parse methods below open the URL passed to
	 * each call instead.
	 */
	public AndroidSaxFeedParser(String feedUrl) {
		super(feedUrl);
	}

	/** Closes the stream the last parse opened; a failure to close is ignored. */
	private void closeStream() {
		try {
			xmlInputStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds a Route from a document whose route element holds stop and direction children. Stops
	 * become the route's stop list, and each direction is merged into the caller's dirs map. A
	 * direction's stop references also set the direction fields of stops already read.
	 */
	public Route parseRoute(String url,
			final HashMap<String, Direction> dirs) {
		try {
			CrashReporter.log(url);
			xmlURL = new URL(url);
			xmlInputStream = xmlURL.openConnection().getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// Fresh objects for holding parsed objects
		final Route objRoute = new Route();
		// One Stop is reused for every stop element; the end listener stores a copy, so stored
		// stops are not changed by later elements.
		final Stop objStop = new Stop();
		final Direction objDir = new Direction();
		// Maps a stop tag to its stored copy, so direction stop references update the same object
		// that sits in stops.
		final HashMap<String, Stop> tagToStop = new HashMap<String, Stop>();

		final List<Stop> stops = new ArrayList<Stop>();

		RootElement root = new RootElement(BODY);
		Element objRouteE = root.getChild(ROUTE);
		objRouteE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				objRoute.setListOfStops(stops);
			}
		});
		 
		objRouteE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String title = attributes.getValue(blank, TITLE);
				String tag = attributes.getValue(blank, "tag");
				String latMin = attributes.getValue(blank, "latMin");
				String lonMin = attributes.getValue(blank, "lonMin");
				String latMax = attributes.getValue(blank, "latMax");
				String lonMax = attributes.getValue(blank, "lonMax");
				objRoute.setLat1(latMax);
				objRoute.setLon1(lonMax);
				objRoute.setLat2(latMin);
				objRoute.setLon2(lonMin);
				objRoute.setTitle(title);
				objRoute.setTag(tag);
				// The stop start listener never resets the route tag, so every stop copy carries
				// the tag of its route.
				objStop.setRouteTag(tag);
			}

		});

		Element objStopE = objRouteE.getChild(STOP);
		objStopE.setEndElementListener(new EndElementListener() { 
			@Override
			public void end() {
				Stop stop = objStop.copy();
				// A repeated stop tag replaces the map entry, but both copies stay in stops, and
				// direction updates then reach only the later one.
				tagToStop.put(objStop.getTag(), stop);
				stops.add(stop);
			}
		});
		
		objStopE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String title = attributes.getValue(blank, TITLE);
				String tag = attributes.getValue(blank, "tag");
				String lon = attributes.getValue(blank, LON);
				String lat = attributes.getValue(blank, LAT);
				String stopId = attributes.getValue(blank, "stopId");
				String code = attributes.getValue(blank, "code");
				String dir = attributes.getValue(blank, "dir");

				objStop.setCode(code);
				objStop.setDirection(dir);
				objStop.setName(title);
				objStop.setLon(lon);
				objStop.setLat(lat);
				objStop.setStopId(stopId);
				objStop.setTag(tag);
				objStop.fixNullEntries();		
			}
		});

		Element objDirE = objRouteE.getChild(DIRECTION);
		objDirE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				String routeTag = objRoute.getTag();
				objDir.setRouteTag(routeTag);
				
				Direction dir = objDir.copy();
				// Keeps one direction per title plus route tag: a new one is stored if none exists
				// or if it lists more stops. For example, with 10 stops already stored, a
				// same-keyed direction with 12 replaces it, while one with 10 or fewer is dropped.
				String oldDir = dir.getTitle() + routeTag;
				Direction tempDir = dirs.get(oldDir);
				if(tempDir == null) {
					dirs.put(oldDir,dir);
				}
				else if(tempDir.getSizeOfStops() < dir.getSizeOfStops()) {
					dirs.put(oldDir,dir);
				}
			}

		});
		
		objDirE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String tag = attributes.getValue(blank, "tag");
				String title = attributes.getValue(blank, TITLE);
				String useForUI = "false";
				try {
					// getValue yields null when the attribute is absent, replacing the "false"
					// default; Boolean.parseBoolean later treats that null as false.
					useForUI = attributes.getValue(blank, "useForUI");
				} catch (Exception e) {
				}
				String name = attributes.getValue(blank, "name");
				objDir.setTag(tag);
				objDir.setName(name);
				objDir.setUseForUI(useForUI);
				objDir.setTitle(title);
				// A fresh list per direction keeps the stops of earlier directions out of this
				// one's copy.
				objDir.setStops(new ArrayList<String>());
				CURR_DIRECTION = name;
				CURR_DIRECTION_DETAILED = new String[] { title, useForUI };
			}
		});
		
		Element objDirectionStopE = objDirE.getChild(STOP);
		objDirectionStopE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {}
		});

		objDirectionStopE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String tag = attributes.getValue(blank, "tag");
				
				objDir.addStop(tag);
				
				// Only stops whose stop elements came earlier in the document are found. Any other
				// reference is skipped here, but its tag has still been added to the direction.
				Stop stop = tagToStop.get(tag);
				if (stop != null) {
					stop.setDirection(CURR_DIRECTION);
					String temp = CURR_DIRECTION_DETAILED[0];
					boolean tempBool = false;
					try {
						tempBool = Boolean
								.parseBoolean(CURR_DIRECTION_DETAILED[1]);
					} catch (Exception e) {}
					// A direction with useForUI true always sets the detailed direction; otherwise
					// the field is only filled while still empty. For example, a stop under A
					// (false) then B (true) ends with B's title, and under A then C (both false)
					// keeps A's.
					if (tempBool) {
						stop.setDirectionDetailed(temp);
					} else if (stop.getDirectionDetailed() == null
							|| stop.getDirectionDetailed().equals("")) {
						stop.setDirectionDetailed(temp);
					}
				}
			}
		});

		try {
			// Listeners fire in document order during this call, so the route is complete only
			// after it returns.
			Xml.parse(this.xmlInputStream, Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			// Runs on both success and failure, so the connection stream is closed either way.
			closeStream();
		}
		return objRoute;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Prediction parsePredictions(String url, final String dirDetailed) {
		final ArrayList<SubPrediction> subPredictions = new ArrayList<SubPrediction>();
		

		try {
			CrashReporter.log(url);
			xmlURL = new URL(url);
			xmlInputStream = xmlURL.openConnection().getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		RootElement root = new RootElement(BODY);
		final Prediction prediction = new Prediction(false);
		
		Element predE = root.getChild(PREDICTIONS);
		predE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Sorted once the predictions element ends, using SubPrediction's natural ordering
				// through the raw List cast.
				Collections.sort((List)subPredictions);
				prediction.setSubPrediction(subPredictions);
			}
		});
		
		predE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String routeTitle = attributes.getValue(blank, "routeTitle");
				String routeTag = attributes.getValue(blank, "routeTag");
				String stopTitle = attributes.getValue(blank, "stopTitle");
				String stopTag = attributes.getValue(blank, "stopTag");
				prediction.setRouteTag(routeTag);
				prediction.setRouteTitle(routeTitle);
				prediction.setStopTag(stopTag);
				prediction.setStopTitle(stopTitle);
			}

		});

		Element objPredE = predE.getChild(DIRECTION);

		objPredE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {}
		});
		
		objPredE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String temp = attributes.getValue(blank, TITLE);
				// Overwritten for each direction, so the prediction keeps the last direction title
				// in the document, even one filtered out below.
				prediction.setDirectionDetailed(temp);
				CURR_DIRECTION_PREDICTIONS = temp;
			}
		});

		Element objPredEPred = objPredE.getChild(PREDICTION);
		objPredEPred.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {}
		});

		objPredEPred.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				try {
					if (   (dirDetailed == null)
						|| (CURR_DIRECTION_PREDICTIONS.equals(dirDetailed))
						|| (Direction.areDirEqual(CURR_DIRECTION_PREDICTIONS, dirDetailed))
					) {
						SubPrediction subPred = new SubPrediction();
						// A missing or non-numeric seconds or minutes value throws here. That
						// prediction is then left out, and the parse continues.
						int seconds = Integer.parseInt(attributes.getValue(blank, SECONDS));
						int minutes = Integer.parseInt(attributes.getValue(blank, MINUTES));
						String vehicle = attributes.getValue(blank, "vehicle");
						String epochTime = attributes.getValue(blank, "epochTime");
						subPred.setSeconds(seconds);
						subPred.setMinutes(minutes);
						subPred.setVehicle(vehicle);
						subPred.setEpochTime(epochTime);
						subPred.setRouteTile(CURR_DIRECTION_PREDICTIONS);
						subPred.setBlock(attributes.getValue(blank, "block"));
						subPredictions.add(subPred);
					}
				} catch (Exception e) {
				}
			}
		});

		try {
			Xml.parse(this.xmlInputStream, Xml.Encoding.UTF_8,
					root.getContentHandler());

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeStream();
		}
		return prediction;

	}

	@SuppressWarnings("unchecked")
	@Override
	public Vector<PredictionsP> parseListOfPredictionsP(String url) {
		final Vector<PredictionsP> listOfPredictionsP = new Vector<PredictionsP>();
		
		try {
			CrashReporter.log(url);
			xmlURL = new URL(url);
			xmlInputStream = xmlURL.openConnection().getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		RootElement root = new RootElement(BODY);
		final PredictionsP predictions = new PredictionsP();

		Element predE = root.getChild(PREDICTIONS);
		predE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Copied so that later predictions elements, which reuse the same holder, do not
				// change entries already in the list.
				listOfPredictionsP.add(predictions.copy());
			}
		});

		predE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String routeTitle = attributes.getValue(uri, "routeTitle");
				String routeTag = attributes.getValue(uri, "routeTag");
				String stopTitle = attributes.getValue(uri, "stopTitle");
				String stopTag = attributes.getValue(uri, "stopTag");

				predictions.setRouteTag(routeTag);
				predictions.setRouteTitle(routeTitle);
				predictions.setStopTag(stopTag);
				predictions.setStopTitle(stopTitle);

				// A new vector per predictions element keeps the previous element's directions out
				// of this copy.
				predictions.setDirections(new Vector<DirectionP>());
			}

		});

		final DirectionP direction = new DirectionP();
		Element objPredE = predE.getChild(DIRECTION);

		objPredE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				predictions.add(direction.copy());
			}
		});

		objPredE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				direction.setTitle(attributes.getValue(uri, TITLE));
				// The same reset one level down: each direction starts with an empty prediction
				// vector.
				direction.setPredictions(new Vector<PredictionP>());
			}
		});

		// Reused across prediction elements. An element whose attributes fail to parse is left
		// out, so no copy carries the previous element's values.
		final PredictionP prediction = new PredictionP();
		// A one-element array lets the anonymous listeners change the flag. Start sets it true
		// only after every attribute has parsed, and end reads it.
		final boolean[] parsed = new boolean[1];
		Element objPredEPred = objPredE.getChild(PREDICTION);
		objPredEPred.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				if (parsed[0])
					direction.add(prediction.copy());
			}
		});

		objPredEPred.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				parsed[0] = false;
				try {
					prediction.setDirTag(attributes.getValue(blank, "dirTag"));
					prediction.setEpochTime(attributes.getValue(blank,
							EPOCH_TIME));
					prediction.setVehicle(attributes.getValue(blank, "vehicle"));
					prediction.setBlock(attributes.getValue(blank, "block"));
					prediction.setSeconds(Integer.parseInt(attributes.getValue(
							blank, SECONDS)));
					prediction.setMinutes(Integer.parseInt(attributes.getValue(
							blank, MINUTES)));
					parsed[0] = true;
				} catch (Exception e) {
				}
			}
		});

		try {
			Xml.parse(this.xmlInputStream, Xml.Encoding.UTF_8,
					root.getContentHandler());

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeStream();
		}

		return listOfPredictionsP;

	}

	@Override
	public Weather parseWeather(String url) {
		final Weather weather = new Weather();
		
		try {
			xmlURL = new URL(url);
			xmlInputStream = xmlURL.openConnection().getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		final RootElement root = new RootElement("data");

		final Element currWeather = root.getChild("current_condition");
		final Element todayWeather = root.getChild("weather");

		currWeather.getChild("temp_C").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String text) {
						weather.setCurrTemp(text);
					}
				});
		currWeather.getChild("weatherDesc").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String text) {
						weather.setCurrDesc(text);
					}
				});

		// With several weather elements, each overwrites these fields, so the last one's values
		// remain.
		todayWeather.getChild("tempMaxC").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String text) {
						weather.setTodayMax(text);
					}
				});
		todayWeather.getChild("tempMinC").setEndTextElementListener(
				new EndTextElementListener() {
					@Override
					public void end(String text) {
						weather.setTodayMin(text);
					}
				});
		try {
			Xml.parse(this.xmlInputStream, Xml.Encoding.UTF_8,
					root.getContentHandler());
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeStream();
		}

		return weather;

	}

	@Override
	public ArrayList<VehicleLocation> parseRealtimeLocation(String url,
			final String direction) {
		ArrayList<VehicleLocation> vehicles = new ArrayList<VehicleLocation>();
		try {
			xmlURL = new URL(url);
			xmlInputStream = xmlURL.openConnection().getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		final RootElement root = new RootElement("body");
		final VehicleLocation vehicleLocation = new VehicleLocation();

		final Element vehicle = root.getChild("vehicle");
		vehicle.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				String dirTag = vehicleLocation.getDirTag();
				
				if(dirMatch(direction, dirTag)) {
					VehicleLocation temp = vehicleLocation.copy();
					vehicles.add(temp);
				}
			}
		
			// Matches on the character right after the first underscore of dirTag: east or south
			// (any case) needs "0", and west or north needs "1". For example, "5_0" gives index 2
			// and character "0", matching "East" but not "north". Without an underscore the index
			// is 0, so the first character is tested. A null or empty dirTag never matches.
			private boolean dirMatch(String direction, String dirTag) {
				boolean match = true;

				if( (dirTag != null) && (dirTag.length()>0) ) {
					int index = dirTag.indexOf("_")+1;
					if ( 
						 ( (direction.toLowerCase().compareTo("east") == 0) || (direction.toLowerCase().compareTo("south") == 0) )
						&&
					     (dirTag.substring(index,index+1).compareTo("0") == 0 ) 
						)
					{ 
						//everything or match == true
					}
					else if (
							( (direction.toLowerCase().compareTo("west") == 0) || (direction.toLowerCase().compareTo("north") == 0) )
							&&
							(dirTag.substring(index,index+1).compareTo("1") == 0 )
						)
					{
						//everything or match == true
					} 
					else {
						match = false;
					}
				} else {
					match = false;
				}
				
				return match;
			}
		});

		vehicle.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				vehicleLocation.setId(attributes.getValue(blank, "id"));
				vehicleLocation.setRouteTag(attributes.getValue(blank,
						"routeTag"));
				vehicleLocation.setDirTag(attributes.getValue(blank, "dirTag"));
				vehicleLocation.setLat(attributes.getValue(blank, LAT));
				vehicleLocation.setLon(attributes.getValue(blank, LON));
				vehicleLocation.setSecsSinceReport(attributes.getValue(blank,
						"secsSinceReport"));
				vehicleLocation.setPredictable(attributes.getValue(blank,
						"predictable"));
				vehicleLocation.setHeading(attributes.getValue(blank, "heading"));
				vehicleLocation.setSpeedKmHr(attributes.getValue(blank,
						"speedKmHr"));
			}
		});

		try {
			Xml.parse(this.xmlInputStream, Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeStream();
		}

		return vehicles;
	}

	@Override
	public ArrayList<String> parseListOfRoutes(String url) {
		ArrayList<String> routes = new ArrayList<String>();
		
		try {
			CrashReporter.log(url);
			xmlURL = new URL(url);
			xmlInputStream = xmlURL.openConnection().getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		RootElement root = new RootElement(BODY);

		final Element routesE = root.getChild(ROUTE);
		routesE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
			}
		});
		
		routesE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
				String tag = attributes.getValue(blank, "tag");
				routes.add(tag);
			}
		});

		try {
			Xml.parse(this.xmlInputStream, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeStream();
		}

		return routes;
	}

	@Override
	public ArrayList<Status> parseStatuses(String url) {
		ArrayList<Status> statuses = new ArrayList<Status>();		
				
		try {
			xmlURL = new URL(url);
			xmlInputStream = xmlURL.openConnection().getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		final RootElement root = new RootElement("statuses");
		final Status status = new Status();
		final Element statusE = root.getChild("status");

		statusE.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				Status copy = status.copy();
				statuses.add(copy);
			}
		});
		 
		statusE.setStartElementListener(new StartElementListener() {
			@Override
			public void start(Attributes attributes) {
			}
		});
		
		statusE.getChild("created_at").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String str) {
				status.setCreated_at(str);		
			}
		});
		
		statusE.getChild("id").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String str) {
				status.setId(str);
			}
		});
		
		statusE.getChild("text").setEndTextElementListener(new EndTextElementListener() {
			@Override
			public void end(String str) {
				status.setText(str);		
			}
		});
		
		try {
			Xml.parse(this.xmlInputStream, Xml.Encoding.UTF_8,
					root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			closeStream();
		}

		return statuses;
	}


}
