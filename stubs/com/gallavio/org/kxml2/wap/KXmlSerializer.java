package com.gallavio.org.kxml2.wap;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the SyncML client library's copy of the kXML serializer: writes plain XML through
 * Android's XmlSerializer.
 */
public final class KXmlSerializer {

    private final XmlSerializer serializer = Xml.newSerializer();

    public KXmlSerializer(OutputStream out) throws IOException {
        serializer.setOutput(out, "UTF-8");
    }

    public void startTag(String namespace, String name) throws IOException {
        serializer.startTag(namespace, name);
    }

    public void text(String text) throws IOException {
        serializer.text(text);
    }

    public void endTag(String namespace, String name) throws IOException {
        serializer.endTag(namespace, name);
        serializer.flush();
    }
}
