/*
 * Opens an XML serializer that writes to a file and starts a UTF-8 standalone document; the
 * returned wrapper owns the writer and must be closed to end the document.
 */
package com.Sellerix.LRM;

import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;


public class XmlSerializerFactory
{

    public static XmlSerializerWrapper
           createForFile(File xmlFile)
		             throws IOException, XmlPullParserException
    {
	    XmlSerializer    xmlSerializer = Xml.newSerializer();
        // With append set to false, any earlier content of the file is replaced.
        FileWriter       xmlWriter = new FileWriter(xmlFile, false);

		xmlSerializer.setOutput(xmlWriter);
        xmlSerializer.startDocument("UTF-8", true);

        return new XmlSerializerWrapper(xmlSerializer, xmlWriter);
    }

}
