/*
 * Checks ChannelListMerger.mergeFavourites on a list whose slot 0 holds the category list and
 * whose later slots hold channel maps. The merge edits the list in place and returns it. It adds a
 * Favourites category after the existing ones and appends one row per favourite, each with a pos
 * and a 1-based favPos. Empty favourites leave the list as it is, and an empty list stays empty. A
 * null slot 0 is first filled with a "Channels" category.
 */
package app.mivevik.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChannelListMergerTest {

    @Test
    public void appendsFavouritesGroupAndRows() {
        // Mutable lists are needed because the merger adds to both the category list and the
        // channel list.
        List<Object> categories = new ArrayList<>(Collections.singletonList(map("name", "News", "pos", "0")));
        List<Object> list = new ArrayList<>(Arrays.asList(categories, map("name", "One"), map("name", "Two")));
        List<Object> favourites = Arrays.asList(map("name", "Two"), map("name", "One"));

        // assertSame shows the merger hands back the very list it was given.
        assertSame(list, ChannelListMerger.mergeFavourites(list, favourites));

        // The category's pos is the index of the last existing row (2 here). Each appended row's
        // pos is its own index, 3 and 4.
        assertEquals(map("name", "Favourites", "pos", "2", "new", "true"), categories.get(1));
        assertEquals(5, list.size());
        assertEquals(map("name", "Two", "pos", "3", "favPos", "1"), list.get(3));
        // favPos follows the order of the favourites, not of the channels: Two is 1 and One is 2.
        assertEquals(map("name", "One", "pos", "4", "favPos", "2"), list.get(4));
    }

    @Test
    public void noFavouritesLeavesListAndEmptySlotGetsCategories() {
        List<Object> list = new ArrayList<>(Arrays.asList(null, map("name", "One")));

        ChannelListMerger.mergeFavourites(list, Collections.emptyList());
        assertNull(list.get(0));
        assertEquals(2, list.size());
        // With no slot 0 at all, nothing is added, even though there are favourites.
        List<Object> none = new ArrayList<>();   // a failed download: nothing to merge into
        ChannelListMerger.mergeFavourites(none, Collections.singletonList(map("name", "One")));
        assertEquals(0, none.size());

        ChannelListMerger.mergeFavourites(list, Collections.singletonList(map("name", "One")));
        // The null slot becomes a category list with "Channels" at pos 0. Favourites then takes
        // pos 1, the index of the last row, One.
        assertEquals(Arrays.asList(map("name", "Channels", "pos", "0"),
                map("name", "Favourites", "pos", "1", "new", "true")), list.get(0));
        assertEquals(map("name", "One", "pos", "2", "favPos", "1"), list.get(2));
    }

    private static Map<String, String> map(String... keysAndValues) {
        Map<String, String> map = new HashMap<>();
        // Keys and values alternate; the callers in this file always pass them in pairs.
        for (int i = 0; i < keysAndValues.length; i += 2) map.put(keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }
}
