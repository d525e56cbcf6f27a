/* Stand-in for the maker's common library: XML parsing and writing over jdom2, with DTDs and external entities off. */
package org.jalrenor.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public final class XmlUtils {

    private XmlUtils() {
    }

    public static Document parse(String content) {
        try {
            return builder().build(new StringReader(content));
        } catch (JDOMException | IOException e) {
            throw new IllegalArgumentException("Could not parse XML: " + e.getMessage(), e);
        }
    }

    public static Document parse(InputStream content) throws IOException {
        try {
            return builder().build(content);
        } catch (JDOMException e) {
            throw new IllegalArgumentException("Could not parse XML: " + e.getMessage(), e);
        }
    }

    public static String outputString(Format format, Document document) {
        return new XMLOutputter(format).outputString(document);
    }

    private static SAXBuilder builder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setExpandEntities(false);
        return builder;
    }
}
