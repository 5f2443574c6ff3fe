/*
 * Keeps programme schedules in static maps shared by every method. load reads a JSON array of flat
 * programme objects into schedules, grouped by channel in file order with every value kept as a
 * string. generateMulti then picks, for each channel, the programme covering the current time plus
 * the one after it, and stores that snapshot in currentPrograms. getSingle and getMulti only read
 * those snapshots, so they show new data only after generateMulti has run following a load.
 * getSchedule and getArchive read schedules directly and flatten one channel into parallel lists.
 */
package app.epg.data;

import app.mivevik.net.Logger;

import android.util.ArrayMap;
import android.util.JsonReader;

import app.mivevik.common.App;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class LocalEpgCache {

  /**
   * Epoch seconds of the last getArchive or getSchedule call, or of the last generateMulti call
   * made with a non-empty schedules. generateMulti compares programme times against it.
   */
  public static long lastUpdated;
  /**
   * schedules maps a channel id to its list of programme maps, whose string values sit under keys
   * such as start, stop, title and description. currentPrograms maps a channel id to the snapshot
   * built by generateMulti.
   */
  public static Map schedules, currentPrograms;

  static {
    schedules = new HashMap<String, List<Map>>();
    currentPrograms = new HashMap<String, Map>();
  }

  /**
   * New maps are assigned instead of clearing the old ones, so a map obtained earlier keeps its
   * contents.
   */
  public static void clear() {
    schedules = new HashMap<String, List<Map>>();
    currentPrograms = new HashMap<String, Map>();
  }

  /**
   * A programme with equal start and stop, including one missing both, takes the next entry's
   * start as its stop before the time test. A channel with no programme covering now gets no
   * snapshot.
   */
  public static void generateMulti() {

    Map.Entry scheduleEntry;
    List schedule;
    String channelId;
    Long start, stop, stop2;
    Map programme, nextProgramme;
    String scheduleStart, nextStart, scheduleStop, nextStop;
    String title, nextTitle, description;

    Map result = new HashMap<String, Map>();

    if (!schedules.isEmpty()) {

      Logger.logInfo("localEpg generateMulti");

      // Taken once, so every channel is tested against the same instant.
      lastUpdated = System.currentTimeMillis() / 1000L;

      for (Iterator it = schedules.entrySet().iterator(); it.hasNext(); ) {
        scheduleEntry = (Map.Entry) it.next();

        channelId = (String) scheduleEntry.getKey();
        schedule = (List) scheduleEntry.getValue();

        if (schedule != null && !schedule.isEmpty()) {

          for (int i = 0; i < schedule.size(); i++) {
            programme = (Map) schedule.get(i);

            if (programme != null) {

              scheduleStart = (String) programme.get("start");
              scheduleStop = (String) programme.get("stop");

              // Missing values become 0, which the start > 0 test excludes. A non-numeric string
              // throws NumberFormatException out of this method.
              start = scheduleStart != null ? Long.parseLong(scheduleStart) : 0;
              stop = scheduleStop != null ? Long.parseLong(scheduleStop) : 0;

              if ((stop - start) == 0) {
                if ((i + 1) < schedule.size()) {
                  nextProgramme = (Map) schedule.get(i + 1);
                  nextStart = (String) nextProgramme.get("start");

                  // Example: start 1000, stop 1000 and a next start of 1800 give stop 1800. If the
                  // next entry has no start, stop stays at start, and the last entry keeps its
                  // zero length.
                  stop = nextStart != null ? Long.parseLong(nextStart) : start;
                }
              }

              title = (String) programme.get("title");
              description = (String) programme.get("description");

              if ((i + 1) < schedule.size()) {
                // the next entry supplies the next title and its stop time
                nextProgramme = (Map) schedule.get(i + 1);
                nextStop = (String) nextProgramme.get("stop");

                stop2 = nextStop != null ? Long.parseLong(nextStop) : 0;

                // Same rule for the next entry; with nothing after it, stop2 stays at its own stop.
                nextStart = (String) nextProgramme.get("start");
                if ((stop2 - (nextStart != null ? Long.parseLong(nextStart) : 0)) == 0) {
                  if ((i + 2) < schedule.size()) {
                    nextStart = (String) ((Map) schedule.get(i + 2)).get("start");

                    // Example: the current programme runs 1000 to 1800, the next entry is 1800 to
                    // 1800, and the entry after starts at 2400, so stop2 becomes 2400.
                    stop2 = nextStart != null ? Long.parseLong(nextStart) : stop;
                  }
                }

                nextTitle = (String) nextProgramme.get("title");

              } else {
                stop2 = stop;
                nextTitle = "End of Programming";
              }

              // Both ends are inclusive and the loop stops at the first match. At now 1800, a
              // programme from 1000 to 1800 wins over one from 1800 to 2400.
              if (lastUpdated >= start && lastUpdated <= stop && start > 0 && stop2 > 0) {

                // start1 and start2 are the current programme's start and stop, and stop2 is the
                // next programme's stop. epg1 and epg2 are the two titles, and description is the
                // current one, which may be null.
                Map snapshot = new ArrayMap();

                snapshot.put("start1", start);
                snapshot.put("start2", stop);
                snapshot.put("stop2", stop2);
                snapshot.put("epg1", title);
                snapshot.put("epg2", nextTitle);
                snapshot.put("description", description);

                result.put(channelId, snapshot);

                break;
              }
            }
          }
        }
      }
    }
    // Replaced wholesale, so channels no longer covered drop out, and an empty schedules leaves
    // currentPrograms empty.
    currentPrograms = result;
  }

  /**
   * Flattens one channel's whole stored list, past programmes included, into parallel lists under
   * start, stop, epg and desc. It uses the same zero-length stop fill as generateMulti. An unknown
   * channel gives four empty lists, and a null description becomes "".
   */
  public static Map getArchive(String channelId) {

    String scheduleStart, scheduleStop;
    String title, description;
    long start, stop;

    Map programme, nextProgramme;
    List schedule;

    Map map = new HashMap<String, List>();

    Logger.logInfo("localEpg getArchive");

    lastUpdated = System.currentTimeMillis() / 1000L;

    map.put("start", new ArrayList<Long>());
    map.put("stop", new ArrayList<Long>());
    map.put("epg", new ArrayList<String>());
    map.put("desc", new ArrayList<String>());

    schedule = (List) schedules.get(channelId);

    if (schedule != null) {

      for (int i = 0; i < schedule.size(); i++) {
        programme = (Map) schedule.get(i);

        scheduleStart = (String) programme.get("start");
        scheduleStop = (String) programme.get("stop");

        start = 0;
        stop = 0;

        if (scheduleStart != null) {
          start = Long.parseLong(scheduleStart);
        }

        if (scheduleStop != null) {
          stop = Long.parseLong(scheduleStop);
        }

        if ((stop - start) == 0) {
          if ((i + 1) < schedule.size()) {
            nextProgramme = (Map) schedule.get(i + 1);
            scheduleStart = (String) nextProgramme.get("start");

            stop = scheduleStart != null ? Long.parseLong(scheduleStart) : start;
          }
        }

        title = (String) programme.get("title");
        description = (String) programme.get("description");

        ((List) map.get("start")).add(start);
        ((List) map.get("stop")).add(stop);
        ((List) map.get("epg")).add(title);
        ((List) map.get("desc")).add(description != null ? description : "");
      }
    }

    return map;
  }

  /**
   * Copies start1, start2, stop2 and epg1 of each snapshot into the caller's column maps, keyed by
   * channel, and returns that same map. epg2 and description are not copied.
   */
  public static Map getMulti(Map multi) {

    Map.Entry entry;
    Map snapshot;
    Object nowStart, nextStart, nextStop;

    Logger.logInfo("localEpg getMulti");

    if (multi == null) {
      multi = new HashMap<String, Map>();
    }

    // The four inner maps are created together, and only when start1 is absent.
    if (!multi.containsKey("start1")) {
      multi.put("start1", new HashMap<String, Map>());
      multi.put("start2", new HashMap<String, Map>());
      multi.put("stop2", new HashMap<String, Map>());
      multi.put("epg1", new HashMap<String, Map>());
    }

    if (!currentPrograms.isEmpty()) {

      for (Iterator it = currentPrograms.entrySet().iterator(); it.hasNext(); ) {

        entry = (Map.Entry) it.next();

        snapshot = (Map) entry.getValue();

        // Non-number values are stored as null; channels absent from currentPrograms keep whatever
        // multi already held.
        nowStart = snapshot.get("start1");
        nextStart = snapshot.get("start2");
        nextStop = snapshot.get("stop2");

        ((Map) multi.get("start1")).put((String) entry.getKey(), nowStart instanceof Number ? ((Number) nowStart).longValue() : null);
        ((Map) multi.get("start2")).put((String) entry.getKey(), nextStart instanceof Number ? ((Number) nextStart).longValue() : null);
        ((Map) multi.get("stop2")).put((String) entry.getKey(), nextStop instanceof Number ? ((Number) nextStop).longValue() : null);

        ((Map) multi.get("epg1")).put((String) entry.getKey(), (String) snapshot.get("epg1"));
      }
    }
    return multi;
  }

  /**
   * Builds the same four lists as getArchive with the same stop fill, so the order and indexes of
   * the two results match.
   */
  public static Map getSchedule(String channelId) {

    String scheduleStart, scheduleStop;
    String title, description;
    long start, stop;

    Map programme, nextProgramme;
    List schedule;

    Map map = new HashMap<String, List>();

    Logger.logInfo("localEpg getSchedule");

    lastUpdated = System.currentTimeMillis() / 1000L;

    map.put("start", new ArrayList<Long>());
    map.put("stop", new ArrayList<Long>());
    map.put("epg", new ArrayList<String>());
    map.put("desc", new ArrayList<String>());

    schedule = (List) schedules.get(channelId);

    if (schedule != null) {
      for (int i = 0; i < schedule.size(); i++) {
        programme = (Map) schedule.get(i);

        scheduleStart = (String) programme.get("start");
        scheduleStop = (String) programme.get("stop");

        start = 0;
        stop = 0;

        if (scheduleStart != null) {
          start = Long.parseLong(scheduleStart);
        }

        if (scheduleStop != null) {
          stop = Long.parseLong(scheduleStop);
        }

        if ((stop - start) == 0) {
          if ((i + 1) < schedule.size()) {
            nextProgramme = (Map) schedule.get(i + 1);
            scheduleStart = (String) nextProgramme.get("start");

            stop = scheduleStart != null ? Long.parseLong(scheduleStart) : start;
          }
        }

        title = (String) programme.get("title");
        description = (String) programme.get("description");

        ((List) map.get("start")).add(start);
        ((List) map.get("stop")).add(stop);
        ((List) map.get("epg")).add(title);
        ((List) map.get("desc")).add(description != null ? description : "");
      }
    }

    return map;
  }

  /**
   * Returns the stored snapshot itself, not a copy. It is null when the last generateMulti found
   * no current programme for the channel, or has not run.
   */
  public static Map getSingle(String channelId) {
    Logger.logInfo("localEpg getSingle");

    return (Map) currentPrograms.get(channelId);
  }

  /**
   * Reads from app-private storage. A missing file or read error is logged, and schedules is still
   * replaced by an empty or partly filled map. currentPrograms keeps its old snapshots until
   * generateMulti runs.
   */
  public static void load(String filename) {

    Map map = new HashMap<String, List<Map>>();
    // Carried across objects, so an object without a channel key is filed under the previous
    // object's channel, or under "" for the first one.
    String channel = "";
    List schedule;

    try {

      FileInputStream inputStream = App.applicationContext.openFileInput(filename);

      FileReader fileReader = new FileReader(inputStream.getFD());
      BufferedReader bufferedReader = new BufferedReader(fileReader);
      JsonReader jsonReader = new JsonReader(bufferedReader);

      try {

        jsonReader.beginArray();

        while (jsonReader.hasNext()) {

          jsonReader.beginObject();

          Map programme = new ArrayMap();

          while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            // nextString also accepts JSON numbers and returns their text. That is how the numeric
            // start and stop written by the parser end up as strings, which the other methods
            // parse back with Long.parseLong.
            String value = jsonReader.nextString();

            if (name.equals("channel")) {
              channel = value;
            } else {
              programme.put(name, value);
            }
          }

          // Entries are appended in file order and never sorted, while the other methods treat
          // entry i + 1 as the programme that follows entry i.
          if (!map.containsKey(channel)) {
            map.put(channel, new ArrayList<Map>());
          }

          schedule = (List) map.get(channel);

          if (schedule != null) schedule.add(programme);

          jsonReader.endObject();
        }

        jsonReader.endArray();

      } catch (IOException e) {
        Logger.logError(e);

      } finally {

        jsonReader.close();
        bufferedReader.close();
        fileReader.close();
        inputStream.close();
      }
    } catch (IOException e) {
      Logger.logError(e);
    }

    schedules = map;
  }
}
