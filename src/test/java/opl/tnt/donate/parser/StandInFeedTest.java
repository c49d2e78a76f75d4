package opl.tnt.donate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.util.ttcchecker.NextbusDataChecker;
import opl.tnt.standin.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class StandInFeedTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        FeedServer.start();
    }

    @Test
    public void readsRouteListAndConfigFromTheStandIn() {
        StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);
        ArrayList<String> tags = parser.parseListOfRoutes(NextbusDataChecker.getCmdRouteList("ttc"));
        assertEquals(200, tags.size());
        HashMap<String, Direction> dirs = new HashMap<>();
        Route r = parser.parseRoute(NextbusDataChecker.getCmdRouteConfig("ttc", "55"), dirs);
        assertEquals("55", r.getTag());
        assertTrue(r.getListOfStops().size() > 0);
    }
}
