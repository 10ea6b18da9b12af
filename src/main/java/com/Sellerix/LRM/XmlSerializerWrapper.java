/*
 * Pairs a serializer with the FileWriter it writes to, so that a single close call ends the
 * document, flushes both and closes the file.
 */
package com.Sellerix.LRM;

import android.util.Log;

import java.io.FileWriter;

import org.xmlpull.v1.XmlSerializer;


public class XmlSerializerWrapper
{
    private XmlSerializer    m_xmlSerializer = null;
    private FileWriter       m_xmlWriter = null;

    public XmlSerializerWrapper(XmlSerializer xmlSerializer,
                                FileWriter    xmlWriter)
    {
       m_xmlSerializer = xmlSerializer;
       m_xmlWriter = xmlWriter;
    }

    public XmlSerializer xmlSerializer()
    {
        return m_xmlSerializer;
    }

    public void
           close_noThrow()
    {
        // Closing sits in a separate try block so the file is still closed when ending or flushing
        // the document fails.
        try
        {
            m_xmlSerializer.endDocument();
            m_xmlSerializer.flush();
            m_xmlWriter.flush();
        }
        catch (Exception e)
        {
            Log.w("LRM Error",
                  "XmlSerializerWrapper.close: #1: " + e);
        }
        try
        {
            m_xmlWriter.close();
            // After a successful close both fields are null; a second close then throws inside
            // both try blocks, and the exceptions are only logged.
            m_xmlSerializer = null;
            m_xmlWriter = null;
        }
        catch (Exception e)
        {
            Log.w("LRM Error",
                  "XmlSerializerWrapper.close: #2: " + e);
        }
    }

}
