/*
 * One test of the first launch. It checks the five tab tags in order, a database at version "69"
 * holding 200 routes, and that tab index 1, Find, is current.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import opl.tnt.donate.util.Util;

@RunWith(RobolectricTestRunner.class)
public class TextTCAppStartTest {

    /** J1: the first start copies the premade routes, syncs, and then shows the Find tab. */
    @Test
    public void firstStartCopiesPremadeRoutesAndOpensFind() throws Exception {
        TextTCApp app = AppRun.launch().get();

        assertEquals(Arrays.asList("Favourites", "Find", "Nearby", "Map", "More"), AppRun.tabTags(app.getTabHost()));
        assertTrue(Util.dbIsAtVersion("69"));
        assertEquals(200, Util.dh.selectAllRoutes().size());
        // Index 1 matches "Find" in the tag list checked above.
        assertEquals(1, app.getTabHost().getCurrentTab());
        assertTrue(app.getCurrentActivity() instanceof Find);
    }
}
