/*
 * Tests of the ANDROID_SAX feed parser over small XML documents. doc writes each body into a
 * temporary file, wrapped in an XML declaration and a body element, and returns its file URI,
 * which the parser opens like a feed URL. The tests cover the route list, route configuration,
 * stop predictions by direction, predictions grouped per route, vehicle locations, the direction
 * title helpers on Direction, and a malformed document.
 */
package opl.tnt.donate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import opl.tnt.donate.model.Direction;
import opl.tnt.donate.model.Prediction;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.VehicleLocation;
import opl.tnt.donate.pred.PredictionsP;

/** Each feed shape the app reads, from small documents, through the app's own parser. */
@RunWith(RobolectricTestRunner.class)
public class AndroidSaxFeedParserTest {
    /**
     * TemporaryFolder creates a fresh folder for each test and deletes it afterwards, so the
     * documents never collide.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final StopParser parser = FeedParserFactory.getParser(ParserType.ANDROID_SAX);

    private String doc(String body) throws Exception {
        File f = folder.newFile();
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"utf-8\"?><body>" + body + "</body>")
                .getBytes(StandardCharsets.UTF_8));
        return f.toURI().toString();
    }

    @Test
    public void routeListGivesTagsInFeedOrder() throws Exception {
        ArrayList<String> tags = parser.parseListOfRoutes(doc("<route tag=\"7\" title=\"7-Bathurst\"/><route tag=\"504\" title=\"504-King\"/>"));
        // Tags come back in document order, "7" before "504".
        assertEquals(java.util.Arrays.asList("7", "504"), tags);
    }

    @Test
    public void routeConfigGivesStopsAndDirectionsWithEachStopsDirection() throws Exception {
        HashMap<String, Direction> dirs = new HashMap<>();
        Route route = parser.parseRoute(doc("<route tag=\"504\" title=\"504-King\" latMin=\"43.6\" latMax=\"43.7\" lonMin=\"-79.5\" lonMax=\"-79.3\">"
                + "<stop tag=\"1\" title=\"King at Bay\" lat=\"43.64\" lon=\"-79.38\" stopId=\"5001\"/>"
                + "<stop tag=\"2\" title=\"King at Yonge\" lat=\"43.65\" lon=\"-79.37\" stopId=\"5002\"/>"
                + "<direction tag=\"504_0_504\" title=\"East - 504 King towards Broadview\" name=\"East\" useForUI=\"true\"><stop tag=\"1\"/><stop tag=\"2\"/></direction>"
                + "<direction tag=\"504_0_504B\" title=\"East - 504 King towards Broadview\" name=\"East\" useForUI=\"false\"><stop tag=\"2\"/></direction>"
                + "</route>"), dirs);

        assertEquals("504", route.getTag());
        assertEquals("504-King", route.getTitle());
        // getLat1 returns latMax and getLat2 returns latMin.
        assertEquals("43.7", route.getLat1());
        assertEquals("43.6", route.getLat2());
        assertEquals(2, route.getListOfStops().size());
        Stop first = route.getListOfStops().get(0);
        assertEquals("5001", first.getStopId());
        assertEquals("504", first.getRouteTag());
        assertEquals("East", first.getDirection());
        // The stop gets its direction's name, "East". Its detailed direction is the title with
        // "towards" shown as "to".
        assertEquals("East - 504 King to Broadview", first.getDirectionDetailed());
        // Directions are keyed by title and route; the one with more stops is kept.
        assertEquals(1, dirs.size());
        assertEquals(2, dirs.get("East - 504 King towards Broadview504").getSizeOfStops());
    }

    @Test
    public void predictionsForAStopKeepOnlyTheAskedDirectionSortedByMinutes() throws Exception {
        String url = doc("<predictions routeTitle=\"504-King\" routeTag=\"504\" stopTitle=\"King at Bay\" stopTag=\"1\">"
                + "<direction title=\"East - 504 King towards Broadview\">"
                + "<prediction seconds=\"700\" minutes=\"11\" vehicle=\"4100\" epochTime=\"1\" block=\"b\"/>"
                + "<prediction seconds=\"130\" minutes=\"2\" vehicle=\"4101\" epochTime=\"2\" block=\"b\"/>"
                + "<prediction seconds=\"x\" minutes=\"x\" vehicle=\"4102\"/></direction>"
                + "<direction title=\"East - 504 King towards Distillery\">"
                + "<prediction seconds=\"60\" minutes=\"1\" vehicle=\"4200\" epochTime=\"3\"/></direction></predictions>");

        // The Distillery direction is filtered out by title. The prediction with "x" minutes is
        // dropped. The remaining two are ordered by minutes: 2 (vehicle 4101) before 11 (vehicle
        // 4100).
        Prediction onlyBroadview = parser.parsePredictions(url, "East - 504 King towards Broadview");
        assertEquals(2, onlyBroadview.getSubPrediction().size());
        assertEquals("4101", onlyBroadview.getSubPrediction().get(0).getVehicle());
        assertEquals("4100", onlyBroadview.getSubPrediction().get(1).getVehicle());

        // A null title keeps every direction. That gives three predictions with the "x" one still
        // dropped, and 4200 at 1 minute comes first.
        Prediction allBranches = parser.parsePredictions(url, null);
        assertEquals(3, allBranches.getSubPrediction().size());
        assertEquals("4200", allBranches.getSubPrediction().get(0).getVehicle());
    }

    @Test
    public void predictionsByStopIdGiveOneEntryPerRouteWithItsDirections() throws Exception {
        // Each predictions element gives one entry. The 504 entry has one direction holding both
        // of its predictions. The 6-Bay entry has no direction children, so its list is empty.
        Vector<PredictionsP> all = parser.parseListOfPredictionsP(doc(
                "<predictions routeTitle=\"504-King\" routeTag=\"504\" stopTitle=\"King at Bay\" stopTag=\"1\">"
                        + "<direction title=\"East\"><prediction seconds=\"60\" minutes=\"1\" vehicle=\"1\" dirTag=\"504_0_504\"/>"
                        + "<prediction seconds=\"300\" minutes=\"5\" vehicle=\"2\" dirTag=\"504_0_504\"/></direction></predictions>"
                        + "<predictions routeTitle=\"6-Bay\" routeTag=\"6\" stopTitle=\"Bay at King\" stopTag=\"9\"/>"));
        assertEquals(2, all.size());
        assertEquals("504", all.get(0).getRouteTag());
        assertEquals(1, all.get(0).getDirections().size());
        assertEquals(2, all.get(0).getDirections().get(0).getPredictions().size());
        assertEquals("6", all.get(1).getRouteTag());
        assertTrue(all.get(1).getDirections().isEmpty());
    }

    @Test
    public void vehicleLocationsKeepTheAskedDirectionAndDropUntaggedVehicles() throws Exception {
        String url = doc("<vehicle id=\"1\" routeTag=\"504\" dirTag=\"504_0_504\" lat=\"43.6\" lon=\"-79.4\" heading=\"90\"/>"
                + "<vehicle id=\"2\" routeTag=\"504\" dirTag=\"504_1_504\" lat=\"43.6\" lon=\"-79.3\"/>"
                + "<vehicle id=\"3\" routeTag=\"504\" lat=\"43.6\" lon=\"-79.2\"/>");
        // "East" keeps vehicle 1, tagged 504_0_504, and "North" keeps vehicle 2, tagged 504_1_504.
        // Vehicle 3 has no dirTag and appears in neither list; heading passes through as the text
        // "90".
        ArrayList<VehicleLocation> east = parser.parseRealtimeLocation(url, "East");
        assertEquals(1, east.size());
        assertEquals("1", east.get(0).getId());
        assertEquals("90", east.get(0).getHeading());
        ArrayList<VehicleLocation> north = parser.parseRealtimeLocation(url, "North");
        assertEquals(1, north.size());
        assertEquals("2", north.get(0).getId());
    }

    @Test
    public void directionTitlesCompareWithoutTheirLeadingWord() {
        // Titles compare equal once the leading word and its " - " are set aside, so East and West
        // titles for the same route differ.
        assertTrue(Direction.areDirEqual("East - 504 King", "504 King"));
        assertFalse(Direction.areDirEqual("East - 504 King", "West - 504 King"));
        // GetLetter returns what follows the route tag at the end of a direction tag: "b" for
        // "504_0_504b", and an empty string when nothing follows.
        assertEquals("b", Direction.GetLetter("504_0_504b", "504"));
        assertEquals("", Direction.GetLetter("504_0_504", "504"));
        // SwitchDirectionFormat converts both ways: it repeats the route part when there are two
        // parts and removes it when there are three.
        assertEquals("504 - 504 - King", Direction.SwitchDirectionFormat("504 - King"));
        assertEquals("504 - King", Direction.SwitchDirectionFormat("504 - 504 - King"));
    }

    /**
     * A truncated document with an unclosed tag must surface as a RuntimeException rather than an
     * empty list.
     */
    @Test(expected = RuntimeException.class)
    public void anUnreadableFeedIsReportedAsAFailure() throws Exception {
        parser.parseListOfRoutes(doc("<route tag=\"7\""));
    }
}
