/*
 * Converts an XMLTV stream into two results. Each programme element is streamed as one JSON object
 * into the app-private file "epgData", in the array shape that LocalEpgCache.load reads. The
 * channel elements fill lookup tables, which parse returns as a JSONObject holding "channels"
 * (display name to id) and "icons" (display name to icon src). readFeed resets the shared static
 * tables and then walks the children of the root tv element. readChannel and readProgramme each
 * consume one element and leave the parser on its end tag, so the loop's next() reaches the
 * following sibling. An XML or I/O failure is logged and parse returns null.
 */
package app.epg.data;

import app.mivevik.net.Logger;

import android.content.Context;
import android.util.JsonWriter;
import android.util.Xml;

import app.mivevik.common.App;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class EpgXmlParser {

  /**
   * A null namespace makes each require() call check only the event type and tag name, not the
   * namespace.
   */
  private final static String namespace = null;

  /**
   * Holds the number of distinct display names recorded by readChannel. It stays zero until the
   * first channel element, which lets readProgramme register channel ids itself.
   */
  private static int channelCount;
  /**
   * Shared by readFeed, readChannel and readProgramme during one parse, and replaced with fresh
   * objects at the start of each readFeed.
   */
  private static JSONObject channelIds, channelIcons, result;

  public static JSONObject parse(InputStream inputStream) {

    try {
      XmlPullParser parser = Xml.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(inputStream, null);
      // Moves past the prolog and whitespace onto the root start tag, which readFeed requires to
      // be tv.
      parser.nextTag();

      return readFeed(parser);

    } catch (XmlPullParserException | IOException e) {
      Logger.logError(e);
    }

    return null;
  }

  /**
   * Attributes are readable only while the parser sits on a start tag. A missing attribute gives
   * null from getAttributeValue, and readProgramme relies on that to drop programmes without a
   * channel or times.
   */
  private static String readAttribute(XmlPullParser parser, String attribute) {

    String value = "";

    try {
      value = parser.getAttributeValue(null, attribute);
    } catch (IndexOutOfBoundsException e) {
      Logger.logError(e);
    }

    return value;
  }

  /**
   * If a channel holds several display-name elements, the last one wins. Both tables are keyed by
   * display name, so a later channel with the same name overwrites an earlier one. With no icon a
   * null value is put, which org.json treats as removing the key.
   */
  private static void readChannel(XmlPullParser parser) throws IOException, XmlPullParserException {

    String channel;
    String channelName = null, channelIcon = null;

    parser.require(XmlPullParser.START_TAG, namespace, "channel");
    channel = readAttribute(parser, "id");

    // Each child is consumed through its end tag by the helpers, so the first END_TAG seen here is
    // the channel's own.
    while (parser.next() != XmlPullParser.END_TAG) {

      if (parser.getEventType() != XmlPullParser.START_TAG) continue;

      switch (parser.getName()) {
        case "display-name":
          channelName = readDisplayName(parser);
          break;

        case "icon":
          // The src attribute has to be taken before readIcon advances off the start tag.
          channelIcon = readAttribute(parser, "src");
          readIcon(parser);
          break;

        default:
          skipElement(parser);
      }
    }

    try {
      channelIds.put(channelName, channel);
      channelIcons.put(channelName, channelIcon);
    } catch (JSONException e) {
      Logger.logError(e);
    }

    channelCount = channelIds.length();
  }

  /**
   * MODE_PRIVATE replaces any earlier file contents. The finally block closes the writers even
   * when parsing throws, and the exception then reaches parse. Channel and programme elements may
   * come in any order.
   */
  private static JSONObject readFeed(XmlPullParser parser)
      throws IOException, XmlPullParserException {

    Logger.logInfo("readFeed");

    channelIds = new JSONObject();
    channelIcons = new JSONObject();

    result = new JSONObject();

    channelCount = 0;

    FileOutputStream outputStream = App.applicationContext.openFileOutput("epgData", Context.MODE_PRIVATE);

    Writer fileWriter = new FileWriter(outputStream.getFD());
    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
    JsonWriter jsonWriter = new JsonWriter(bufferedWriter);

    // XMLTV times are "yyyyMMddHHmmss +HHMM"; zoned() supplies the space or, when the offset is
    // missing, UTC ("+0000"), as XMLTV assumes.
    DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss Z");

    try {

      jsonWriter.beginArray();

      // A root element other than tv throws XmlPullParserException, which parse logs before
      // returning null.
      parser.require(XmlPullParser.START_TAG, namespace, "tv");

      while (parser.next() != XmlPullParser.END_TAG) {

        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

        switch (parser.getName()) {

          case "channel":
            readChannel(parser);
            break;

          case "programme":
            readProgramme(parser, jsonWriter, dateFormat);
            break;

          default:
            skipElement(parser);
        }
      }

      jsonWriter.endArray();

    } finally {
      jsonWriter.close();
      bufferedWriter.close();
      fileWriter.close();
      outputStream.close();
    }

    try {
      result.put("channels", channelIds);
      result.put("icons", channelIcons);
    } catch (JSONException e) {
      Logger.logError(e);
    }

    return result;
  }

  /**
   * Consumes an icon element. For an empty element readText returns "" and leaves the parser on
   * the end tag, so the require check passes.
   */
  private static String readIcon(XmlPullParser parser) throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace, "icon");

    String icon = readText(parser);

    parser.require(XmlPullParser.END_TAG, namespace, "icon");

    return icon;
  }

  private static String readDisplayName(XmlPullParser parser)
      throws IOException, XmlPullParserException {

    parser.require(XmlPullParser.START_TAG, namespace, "display-name");

    String text = readText(parser);

    parser.require(XmlPullParser.END_TAG, namespace, "display-name");

    return text;
  }

  /**
   * Each programme becomes one object with numeric start and stop, a title that defaults to "No
   * Title", and sub-title and description keys written only when non-empty.
   */
  private static void readProgramme(
      XmlPullParser parser, JsonWriter jsonWriter, DateFormat dateFormat)
          throws IOException, XmlPullParserException {

    String title, description, subTitle;
    String channel;
    Long start, stop;

    parser.require(XmlPullParser.START_TAG, namespace, "programme");
    channel = readAttribute(parser, "channel");

    try {

      // times are stored in seconds
      start = dateFormat.parse(zoned(readAttribute(parser, "start"))).getTime() / 1000L;
      stop = dateFormat.parse(zoned(readAttribute(parser, "stop"))).getTime() / 1000L;

      title = "No Title";
      subTitle = "";
      description = "";

    } catch (ParseException | NullPointerException e) {
      // A missing start or stop reaches parse as null and throws NullPointerException. Either
      // failure drops the whole element, and skipElement works here because the parser is still on
      // the programme start tag.
      Logger.logError(e);
      skipElement(parser);
      return;
    }

    try {
      while (parser.next() != XmlPullParser.END_TAG) {

        if (parser.getEventType() != XmlPullParser.START_TAG) continue;

        switch (parser.getName()) {

          case "title":
            title = readText(parser);
            break;

          case "sub-title":
            subTitle = readText(parser);
            break;

          case "desc":
            description = readText(parser);
            break;

          default:
            skipElement(parser);
        }
      }
    } catch (XmlPullParserException e) {
      Logger.logError(e);
      return;
    }

    // The JSON object is begun only after the element is fully read, so a programme dropped above
    // leaves nothing partial in the array. A programme without a channel attribute is dropped too.
    if (channel == null) return;

    jsonWriter.beginObject();

    // Until a channel element has been read, each programme's channel id is mapped to itself. A
    // feed with only programmes for "one" still returns channels {"one":"one"}, and these entries
    // do not raise channelCount.
    if (channelCount == 0 && !channelIds.has(channel)) {
      try {
        channelIds.put(channel, channel);
      } catch (JSONException e) {
        Logger.logError(e);
      }
    }

    jsonWriter.name("channel");
    jsonWriter.value(channel);
    jsonWriter.name("start");
    jsonWriter.value(start);
    jsonWriter.name("stop");
    jsonWriter.value(stop);
    jsonWriter.name("title");
    jsonWriter.value(title);

    // readText returns "" for an empty element, so an empty sub-title or desc is omitted just like
    // a missing one.
    if (!subTitle.isEmpty()) {
      jsonWriter.name("sub-title");
      jsonWriter.value(subTitle);
    }

    if (!description.isEmpty()) {
      jsonWriter.name("description");
      jsonWriter.value(description);
    }

    jsonWriter.endObject();
  }

  /**
   * "20240101120000" gives "20240101120000 +0000", "20240101120000+0100" gives
   * "20240101120000 +0100"; null stays null (the programme is skipped).
   */
  private static String zoned(String time) {
    // A value shorter than 14 characters passes through unchanged and then fails to parse, which
    // drops the programme.
    if (time == null || time.length() < 14 || time.indexOf(' ') >= 0) return time;
    return time.length() == 14 ? time + " +0000" : time.substring(0, 14) + " " + time.substring(14);
  }

  /**
   * If the next event is text, it is returned and the parser moves on to the closing tag.
   * Otherwise "" is returned with the parser on that next event, which is the end tag for an empty
   * element.
   */
  private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    String result = "";
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
      parser.nextTag();
    }

    return result;
  }

  /**
   * Skips the current element and all its descendants by counting tags, ending on the matching end
   * tag. For <a><b/></a> the depth goes 1, 2, 1, 0. Called off a start tag, it throws
   * IllegalStateException.
   */
  private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {

    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
      }
    }
  }
}
