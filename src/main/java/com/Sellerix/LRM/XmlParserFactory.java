package com.Sellerix.LRM;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;


/**
 * Creates a pull parser reading the file, standing at START_DOCUMENT; namespaces stay off, so
 * attributes are found by their plain names.
 */
public class XmlParserFactory
{

    public static XmlPullParser
           createForFile(File xmlFile)
		             throws IOException, XmlPullParserException
    {
        XmlPullParser    xmlPullParser = Xml.newPullParser();
        // A missing file throws here, before the parser is handed out.
        FileReader       xmlReader = new FileReader(xmlFile);

        // Features must be set before setInput. With namespaces off, a prefixed name stays the
        // element's whole name.
        xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        xmlPullParser.setInput(xmlReader);

        return xmlPullParser;
    }

}
