package opl.tnt.donate.parser;

import opl.tnt.donate.util.ttcchecker.NextbusDataChecker;

/**
 * Every parser type is served by the Android SAX parser; each parse call names its own URL.
 */
public class FeedParserFactory {

	public static StopParser getParser(ParserType type) {
		return new AndroidSaxFeedParser(NextbusDataChecker.URL_NEXT_BUS);
	}
}
