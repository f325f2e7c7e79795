package com.welvara.multimediaplatform;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Reads the XML answers of the Places search (&lt;result&gt;&lt;name&gt;..) and of the
 * service-centre web service (&lt;marker name=".." lat=".." /&gt;).
 */
public class XMLParser {

    /**
     * Parses an XML text. A text that is not XML gives an IOException with the parser's message,
     * which the callers report like a failed request.
     */
    public Document getDomElement(String xml) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml)));
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * The text of the first element named tag under item, or "" when there is none.
     */
    public String getValue(Element item, String tag) {
        NodeList n = item.getElementsByTagName(tag);
        if (n.getLength() == 0) return "";
        StringBuilder text = new StringBuilder();
        for (Node child = n.item(0).getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
                text.append(child.getNodeValue());
        }
        return text.toString();
    }

    /**
     * The value of the attribute, or "" when the element has none.
     */
    public String getAttributeValue(Element e, String attr) {
        return e.getAttribute(attr);
    }
}
