/*
 * Holds one event notice (id, text, time, camera number, archive flag, read state) that is built
 * either from a server JSON object or from a saved XML element, and written back as an XML element
 * by save. The JSON form carries the text Base64-encoded, while the XML form stores and reads it
 * as plain text. The XML constructor reads the attributes of the element the parser is on and then
 * advances the parser past that element's end tag. The only state that changes after construction
 * is the unread flag, which markRead clears.
 */
package com.Sellerix.LRM;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Event
{
  /**
   * Any failure, such as a missing attribute or a number that will not parse, becomes a logged
   * warning and a null result instead of an exception.
   */
  public static Event makeFromXmlElement_orNull_noThrow(final XmlPullParser parser
  )
  {
    try
    {
      return new Event(parser);
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "Event.makeFromXmlElement_orNull_noThrow: " + e);
      return null;
    }
  }
  
  public String id() { return m_id; }
  public String text() { return m_text; }
  public long time() { return m_time; }
  public int camera() { return m_camera; }
  public boolean gotoArchive() { return m_gotoArchive; }
  public boolean unread() { return m_unread; }
  
  public void markRead() { m_unread = false; }
  
  /**
   * Expects an object with "id" and an "event" object holding "text", "time", "camera",
   * "gotoArchive" and "unread". A missing key or wrong type throws from the JSON getters, and an
   * event with a non-positive time or a negative camera is rejected.
   */
  public Event(final JSONObject data) throws Exception
  {
    m_id = data.getString("id");
    final JSONObject eventData = data.getJSONObject("event");
    // The decoded bytes are turned into a String with the platform default charset.
    m_text = new String(Base64.decode(eventData.getString("text"), Base64.DEFAULT));
    m_time = eventData.getLong("time");
    m_camera = eventData.getInt("camera");
    m_gotoArchive = eventData.getBoolean("gotoArchive");
    m_unread = eventData.getBoolean("unread");
    if (m_id == null || m_text == null || m_time <= 0 || m_camera < 0)
    {
      throw new Exception("ERROR: Failed to parse Event from json");
    }
  }
  
  public void dumpWithTagAndPrefix_noThrow(
    final String logTag,
    final String title,
    final String prefix
  )
  {
    try
    {
      Log.w(logTag, prefix + title + " Event:\n" +

      prefix + "    id:          " + id() + "\n" +

      prefix + "    text:        " + text() + "\n" +

      prefix + "    time:        " + time() + "\n" +

      prefix + "    camera:      " + camera() + "\n" +

      prefix + "    gotoArchive: " + gotoArchive() + "\n" +

      prefix + "    unread:      " + unread() + "\n"
      );
    }
    catch (Exception e)
    {
      Log.w("LRM Error", "Event.dumpWithTagAndPrefix_noThrow: " + e);
    }
  }
  
  public void save
  (
    final XmlSerializer s
  )
    throws IOException
  {
    s.startTag("", "Event");
    
    s.attribute("", "id", m_id);
    
    s.attribute("", "text", m_text);
    
    s.attribute("", "time", String.valueOf(m_time));
    
    s.attribute("", "camera", String.valueOf(m_camera));
    
    s.attribute("", "gotoArchive", String.valueOf(m_gotoArchive));
    
    s.attribute("", "unread", String.valueOf(m_unread));
    
    s.endTag("", "Event");
  }
  
  private Event(final XmlPullParser parser) throws Exception
  {
    String idStr = parser.getAttributeValue(null, "id");
    String textStr = parser.getAttributeValue(null, "text");
    String timeStr = parser.getAttributeValue(null, "time");
    String cameraStr = parser.getAttributeValue(null, "camera");
    String gotoArchiveStr = parser.getAttributeValue(null, "gotoArchive");
    String unreadStr = parser.getAttributeValue(null, "unread");
    
    if
    (
      idStr == null ||
      textStr == null ||
      timeStr == null ||
      cameraStr == null ||
      gotoArchiveStr == null ||
      unreadStr == null
    )
    {
      throw new Exception("Not enough data in Event XML element");
    }
    else
    {
      m_id = idStr;
      m_text = textStr;
      m_time = Long.parseLong(timeStr);
      m_camera = Integer.parseInt(cameraStr);
      m_gotoArchive = Boolean.parseBoolean(gotoArchiveStr);
      m_unread = Boolean.parseBoolean(unreadStr);
      
      // Skip to the end of this element, including any nested children
      int depth = 0;
      // Depth counts nested start tags, and the first end tag seen at depth zero is this element's
      // own end. For <Event/> the next event is its END_TAG, giving -1 and a stop. For
      // <Event><x/></Event> depth goes to 1 at <x>, 0 at </x> and -1 at </Event>. Text events are
      // ignored.
      while (true)
      {
        final int t = parser.next();
        if
        (
          t == XmlPullParser.END_DOCUMENT
        )
        {
          // A document that ends early ends the skip without an error.
          break;
        }
        else if
        (
          t == XmlPullParser.START_TAG
        )
        {
          ++depth;
        }
        else if
        (
          t == XmlPullParser.END_TAG
        )
        {
          if (--depth < 0) { break; }
        }
      }
    }
  }

  private String m_id = "";
  private String m_text = "";
  private long m_time = 0;
  private int m_camera = 0;
  private boolean m_gotoArchive = false;
  private boolean m_unread = false;
}
