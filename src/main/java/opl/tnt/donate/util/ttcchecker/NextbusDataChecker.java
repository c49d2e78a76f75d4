/*
 * Fetches XML from the NextBus public feed and reduces it to counts for comparison with local
 * data. getIntegrityLegacy builds a routeConfig request, opens it, parses it into a RouteState
 * with getRouteState, and asks that state to compare itself with the caller's. getNumRoutesLegacy
 * counts route elements in a routeList response. The legacyMode flag changes how getRouteState
 * reads directions: by title and per-direction stop-tag lists, instead of by tag attribute and
 * running counts. Fetch or parse failures in getIntegrityLegacy fall back to a valid default
 * report.
 */
package opl.tnt.donate.util.ttcchecker;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import opl.tnt.donate.util.CrashReporter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NextbusDataChecker
{
    public static final String URL_NEXT_BUS = "http://webservices.nextbus.com/service/publicXMLFeed?";
    private static final String NEXTBUS_DATA_CHECKER_RESULTS = "NextbusCheckerResults";
    private static final String NEXTBUS_DATA_CHECKER = "NextbusDataChecker";
	/**
	 * Stays false when the no-argument constructor is used.
	 */
	private boolean legacyMode = false;
	
	public NextbusDataChecker(){}

	public NextbusDataChecker(boolean legacyMode)
	{
		this.legacyMode = legacyMode;
	}

	public boolean isLegacyMode()
	{
		return legacyMode;
	}

	public void setLegacyMode(boolean legacyMode)
	{
		this.legacyMode = legacyMode;
	}

    public Integrity getIntegrityLegacy(String ttcKey, String routeTag, RouteState routeState)
    {
        String cmd = getCmdRouteConfig(ttcKey, routeTag);
        InputStream inputStream = getURLInputStream(cmd);
        RouteState myData = getRouteState(inputStream);
        try
        {
            // Close failures are ignored; the parse has already finished.
            if (inputStream != null)
                inputStream.close();
        } catch (IOException e)
        {
        }

        // This default is returned unchanged when the feed could not be fetched or parsed, so a
        // failed check reads as valid and triggers no prompt.
        Integrity integrity = new Integrity(true, Incorrectness.NOTHING, "default");

        if (null != myData)
        {
            // The network-side state compares itself against the local state passed in.
            integrity = myData.getIntegrity(routeState);

            Log.i(NEXTBUS_DATA_CHECKER_RESULTS, "What's wrong: " + integrity.getIncorrectness());
            Log.i(NEXTBUS_DATA_CHECKER_RESULTS, "Description: "+ integrity.getMsg());
        }
        return integrity;
    }

	/**
	 * Takes in an input stream of the route xml and reports if there's a difference
	 * in the route's current state VS the myState
	 * @param input the route xml
	 * @param myState the current state
	 * @return Integrity discrepency report
	 */
	public Integrity getIntegrity(InputStream input, RouteState myState)
	{
		// Unlike getIntegrityLegacy, this method does not close the stream; the caller keeps
		// ownership of it.
		RouteState networkState = getRouteState(input);
		
		Integrity integrity = new Integrity(true, Incorrectness.NOTHING, "default");
		
		if (null != networkState)
		{
			integrity = networkState.getIntegrity(myState);
			
			Log.i(NEXTBUS_DATA_CHECKER_RESULTS, "What's wrong: " + integrity.getIncorrectness());
			Log.i(NEXTBUS_DATA_CHECKER_RESULTS, "Description: "+ integrity.getMsg());
		}
		return integrity;
	}
	
	/**
	 * Counts the routes in the remote route list.
	 * @param agencyTag_Legacy - ttc
	 */
	int getNumRoutesLegacy(String agencyTag_Legacy) throws IOException, XmlPullParserException
	{
		String cmd = getCmdRouteList(agencyTag_Legacy);
		// getNumRoutes closes the stream it is given.
		return getNumRoutes(getURLInputStream(cmd));
	}

    private int getNumRoutes(InputStream in) throws XmlPullParserException, IOException
    {
        // -1 means no connection could be opened, which callers can tell apart from a real count.
        if (null == in)
            return -1;

        InputStreamReader isr = null;
        int numRoutes = 0;

        try
        {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            isr = new InputStreamReader(in);
            pullParser.setInput(isr);
            int eventType = pullParser.getEventType();
            boolean done = false;
            while (!done)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        String currentName = pullParser.getName();
                        // Each route start tag counts; for example, a list with three route
                        // elements yields 3.
                        if ("route".equals(currentName))
                        {
                            numRoutes++;
                        }
                        break;
                }
                eventType = pullParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT)
                    done = true;
            }
        } finally
        {
            // Both the reader and the stream are closed. Failures here are reported and not
            // thrown, so the count is still returned.
            try
            {
                if (null != isr)
                    isr.close();
                if (null != in)
                    in.close();
            } catch (Exception e)
            {
                CrashReporter.report(e);
            }
        }
        return numRoutes;
    }

    // stop tags collected for one direction in legacy mode
    private class DirTag {
        /**
         * Holds stop tags in document order, and duplicates are kept.
         */
        public List<String> setOfStopTags = null;

        public DirTag()
        {
            this.setOfStopTags = new ArrayList<>();
        }
        public void add(String st)
        {
            this.setOfStopTags.add(st);
        }
    }
	
	/**
	 * Get a report of nextbus route such as:
	 * 
	 * -Number of directions (2)
	 * -Number of stops (46)
	 * -Names of directions (north, south)
	 * 
	 * @param in the route xml from nextbus.
	 * @return a class of the reported info
	 */
	private RouteState getRouteState(InputStream in)
	{
        InputStreamReader isr = null;
        int numStops = 0, numDirections = 0;
        boolean inDirection = false;
        Map<String, Integer> directionToStops = new HashMap<String, Integer>();
        Map<String, DirTag> directionToStopTags = new HashMap<String, DirTag>();

        // param {tag} in xml differs depending on caller
        String tag = "tag";
        // In legacy mode directions are keyed by their title attribute; otherwise they are keyed
        // by their tag attribute.
        if (isLegacyMode())
        {
            tag = "title";
        }
        try
        {
            XmlPullParser pullParser = XmlPullParserFactory.newInstance().newPullParser();
            isr = new InputStreamReader(in);
            pullParser.setInput(isr);
            int eventType = pullParser.getEventType();
            String currentDirection = "";
            String currentName;
            String currentValue;
            DirTag currentDirTag = new DirTag();
            boolean done = false;
            while (!done)
            {
                switch (eventType)
                {
                    case XmlPullParser.START_TAG:
                        currentName = pullParser.getName();
                        if ("stop".equals(currentName))
                        {
                            // stops listed before any direction block
                            if (!inDirection)
                                numStops++;
                            else
                            {
                                if (isLegacyMode()) { //get stop tags.
                                    currentValue = pullParser.getAttributeValue(null, "tag");
                                    currentDirTag.add(currentValue);
                                } else
                                {
                                    // count stops listed under the current direction
                                    Integer numStopsFromHere =
                                            directionToStops.get(currentDirection);
                                    // The increment depends on the zero entry stored when the
                                    // direction opened. For example, a direction "North" with
                                    // three stops ends as North→3.
                                    if (numStopsFromHere != null)
                                        directionToStops.put(currentDirection, ++numStopsFromHere);
                                }
                            }
                        } else if ("direction".equals(currentName))
                        {
                            //start of a direction block
                            numDirections++;
                            inDirection = true;
                            currentDirection = pullParser.getAttributeValue(null, tag);
                            if (!this.isLegacyMode())
                                directionToStops.put(currentDirection, 0);
                            else
                                currentDirTag = new DirTag();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        currentName = pullParser.getName();
                        if (isLegacyMode() && "direction".equals(currentName))
                        {
                            // When several directions share a title, the one with the most stop
                            // tags is kept, and ties keep the first. For example, two "North"
                            // blocks with 20 and 25 stops keep 25.
                            DirTag dirTag = directionToStopTags.get(currentDirection);
                            if (null == dirTag ||
                                    dirTag.setOfStopTags.size() < currentDirTag.setOfStopTags.size())
                            {
                                directionToStopTags.put(currentDirection, currentDirTag);
                            }
                        }
                        break;
                }
                eventType = pullParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT)
                    done = true;
            }

            if (isLegacyMode()) //legacy
            {
                // Legacy counts come from the kept stop-tag lists, and numDirections becomes the
                // number of distinct titles. For example, direction titles A, A and B give 2.
                directionToStops = new HashMap<String, Integer>();
                for (Iterator<Map.Entry<String, DirTag>> it = directionToStopTags.entrySet().iterator();
                     it.hasNext(); )
                {
                    Map.Entry<String, DirTag> entry = it.next();
                    directionToStops.put(entry.getKey(),
                            entry.getValue().setOfStopTags.size());
                    // Entries are removed as they are copied, which leaves directionToStopTags
                    // empty.
                    it.remove();
                }
                numDirections = directionToStops.size();
            }

            //Finally build report
            RouteState rs = new RouteState(numStops, numDirections, directionToStops);
            Log.i(NEXTBUS_DATA_CHECKER, "Number of directions: " + rs.getNumDirections());
            Log.i(NEXTBUS_DATA_CHECKER, "Number of stops: " + rs.getNumStops());
            Log.i(NEXTBUS_DATA_CHECKER, "Directions to Num of Stops: "
                    + rs.getDirTagToNumStopsAsString());

            return rs;
        } catch (XmlPullParserException e)
        {
            e.printStackTrace();
        } catch (IOException e)
        {
            e.printStackTrace();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // null is returned on any parse or I/O failure, including a null stream, which fails when
        // the reader is created.
        return null;
    }

	public static InputStream getURLInputStream(String location)
	{
		URL url = null;
		InputStream inputStream = null;

		try
		{
			url = new URL(location);
		} catch(Exception e)
		{
			CrashReporter.log(e);
		}

		try
		{
			// If the URL was malformed, url is null here and that exception is logged too, so the
			// method returns null instead of throwing.
			inputStream = url.openStream();
		} catch(Exception e)
		{
			CrashReporter.log(e);
		}

		return inputStream;
	}

	/**
	 * @param ttc_key agency tag
	 * @param screenName route tag
	 * @return the route config request url
	 */
	public static String getCmdRouteConfig(String ttc_key, String screenName)
	{
		// The agency key and route tag are concatenated as given; for example, ttc and 504 add
		// a=ttc&r=504 after the command.
		return URL_NEXT_BUS+
				"command=routeConfig" +
				"&a="+ ttc_key +
				"&"+
				"r="+ screenName +
				"&verbose"+
				"&terse";
	}

	public static String getCmdRouteList(String agencyTag_Legacy)
	{
		// Each route element in the response is counted by getNumRoutes.
		return URL_NEXT_BUS+
				"command=routeList" +
				"&a="+ agencyTag_Legacy +
				"&verbose";
	}
}
