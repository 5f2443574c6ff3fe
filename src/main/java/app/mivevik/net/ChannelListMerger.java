/*
 * Adds a "Favourites" group to a channel list and appends the favourite channel maps after the
 * existing channels. Slot 0 of the list holds the category maps and every later slot holds a
 * channel map.
 */
package app.mivevik.net;

import android.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ChannelListMerger {
    /**
     * Mutates list in place: slot 0 holds the category list and favourites are appended. Empty
     * favourites or an empty list (no playlist) returns list untouched.
     */
    public static List mergeFavourites(List list, List favourites) {
        if (favourites.isEmpty() || list.isEmpty()) {
            return list;
        }
        Map newGroup = new ArrayMap();
        // A null slot 0 gets a fresh category list that starts with a "Channels" entry at pos 0,
        // with the new group after it.
        if (list.get(0) == null) {
            List newCategories = new ArrayList();
            Map defaultCategory = new ArrayMap();
            defaultCategory.put("name", "Channels");
            defaultCategory.put("pos", "0");
            newGroup.put("name", "Favourites");
            // The group's pos is the index of the last existing channel. For [categories, a, b] it
            // is "2", and the favourites then land at indexes 3 and 4.
            newGroup.put("pos", String.valueOf(list.size()-1));
            newGroup.put("new", "true");
            newCategories.add(0, defaultCategory);
            newCategories.add(1, newGroup);
            list.set(0, newCategories);
        } else {
            List newCategories = (List)list.get(0);
            newGroup.put("name", "Favourites");
            newGroup.put("pos", String.valueOf(list.size()-1));
            newGroup.put("new", "true");
            newCategories.add(newCategories.size(), newGroup);
            list.set(0, newCategories);
        }
        // Each favourite map is changed in place and is still shared with the caller's favourites
        // list. Its pos becomes its new index in list, and favPos counts from 1. Each call appends
        // one more group and one more copy of the favourites.
        for (int i = 0; i < favourites.size(); i++) {
            Map map = (Map)favourites.get(i);
            map.put("pos", String.valueOf(list.size()));
            map.put("favPos", String.valueOf(i+1));
            list.add(list.size(), map);
        }
        return list;
    }
}
