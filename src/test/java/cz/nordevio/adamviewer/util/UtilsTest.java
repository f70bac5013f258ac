/*
 * Checks several utilities: image-size selection by Utils.getImageUrl on pages built through
 * JsonParser, the compress and decompress round trip of MainActivity, and the serialize round trip
 * of AppPreferences. It also checks that the pressed state of Helper's button selector uses the
 * darker colour.
 */
package cz.nordevio.adamviewer.util;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import cz.nordevio.adamviewer.activity.MainActivity;
import cz.nordevio.adamviewer.model.Page;
import cz.nordevio.adamviewer.parser.JsonParser;

import static cz.nordevio.adamviewer.util.Utils.ImageSize.full;
import static cz.nordevio.adamviewer.util.Utils.ImageSize.medium;
import static cz.nordevio.adamviewer.util.Utils.ImageSize.small;
import static cz.nordevio.adamviewer.util.Utils.getImageUrl;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * Wraps the page JSON in a minimal apps object with one tab holding one page, parses it, and
     * returns that page. org.json accepts the unquoted keys and single-quoted strings.
     */
    private static Page page(String json) throws Exception {
        return JsonParser.getInstance().getMobileApps(new JSONObject("{config:{},tab_list:[{page_list:[" + json + "]}]}"))
                .getTabList().get(0).getPageList().get(0);
    }

    // Each size picks its rendition, a full image over 2000 px falls back to medium, img_url wins, no image gives null.
    @Test
    public void getImageUrlPicksTheSize() throws Exception {
        Page p = page("{image:{small:{url:'s'},medium:{url:'m'},full:{url:'f',height:2000}}}");
        assertEquals("s", getImageUrl(p, small));
        assertEquals("m", getImageUrl(p, medium));
        assertEquals("f", getImageUrl(p, full));
        // A height of 2001 is over the limit, so full falls back to medium. Height 2000 above
        // still gave full, so the limit itself is allowed.
        assertEquals("m", getImageUrl(page("{image:{medium:{url:'m'},full:{url:'f',height:2001}}}"), full));
        // img_url is trimmed from " u " to "u" and wins even though image renditions exist.
        assertEquals("u", getImageUrl(page("{img_url:' u ',image:{full:{url:'f'}}}"), small));
        assertNull(getImageUrl(page("{title:'t'}"), full));
    }

    // Text split over the 32-byte reads, serialized bytes kept as a String, and a pressed button's darker colour.
    @Test
    public void roundTripsAndButtonSelector() {
        // Non-ASCII letters take several UTF-8 bytes each, so the text spans multiple 32-byte
        // reads and characters can straddle read boundaries.
        String text = "žluťoučký kůň úpěl ďábelské ódy, žluťoučký kůň";
        assertEquals(text, MainActivity.decompress(MainActivity.compress(text)));
        ArrayList<String> list = new ArrayList<String>(Arrays.asList(text, "x"));
        assertEquals(list, AppPreferences.deserializeObject(AppPreferences.serializeObject(list)));
        StateListDrawable selector = Helper.createButtonSelector(RuntimeEnvironment.getApplication(), Color.RED);
        selector.setState(new int[] {android.R.attr.state_pressed});
        // The colour is read while pressed, before the state is reset to default, where the base
        // colour must show.
        int pressed = ((GradientDrawable) selector.getCurrent()).getColor().getDefaultColor();
        selector.setState(new int[] {});
        assertEquals(Color.RED, ((GradientDrawable) selector.getCurrent()).getColor().getDefaultColor());
        assertEquals(Helper.darkerColor(Color.RED), pressed);
    }
}
