/*
 * Holds the XML element and attribute names the parsers look up, plus one feed URL fixed at
 * construction. The constructor turns a malformed URL into a RuntimeException, so a parser object
 * only exists with a well-formed URL. getInputStream opens a new connection to that URL on every
 * call and also rethrows failures unchecked.
 */
package opl.tnt.donate.parser;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public abstract class BaseFeedParser implements StopParser {
	// names of the XML tags
	protected static final String PREDICTION = "prediction";
	static final String CHANNEL = "channel";
	static final String PUB_DATE = "pubDate";
	static final String DESCRIPTION = "description";
	static final String LINK = "link";
	static final String TITLE = "title";
	static final String ITEM = "item";
	/**
	 * This is the same string as TITLE, so lookups through either name read the title attribute.
	 */
	static final String NAME = "title";
	static final String CODE = "";
	static final String DIRECTION = "direction";
	static final String DIRTAG = "dirTag";
	static final String STOP = "stop";
	static final String STOP_ID = "stopId";
	static final String ROUTE = "route";
	static final String PREDICTIONS = "predictions";
	static final String SECONDS = "seconds";
	static final String MINUTES = "minutes";
	static final String EPOCH_TIME = "epochTime";
	static final String LAT = "lat";
	static final String LON = "lon";
	
	private final URL feedUrl;

	protected BaseFeedParser(String feedUrl) {
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	protected InputStream getInputStream() {
		try {
			return feedUrl.openConnection().getInputStream();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
