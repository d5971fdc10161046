// Stand-in for the product's core utility plug-in: DOM helpers.
package com.novell.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.novell.core.exceptions.ParseException;

public class XmlUtil
{
    /** A parsed document. */
    public static class XmlDocument
    {
        private final Document m_doc;

        XmlDocument(Document doc)
        {
            m_doc = doc;
        }

        public Document getXMLDocument()
        {
            return m_doc;
        }
    }

    public static XmlDocument parseXMLDocument(InputStream in) throws IOException
    {
        return parse(new InputSource(in));
    }

    /**
     * @throws IllegalArgumentException if the text is not well-formed XML
     */
    public static XmlDocument parseXMLDocument(String xml)
    {
        try
        {
            return parse(new InputSource(new StringReader(xml)));
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static XmlDocument parse(InputSource source) throws IOException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new XmlDocument(factory.newDocumentBuilder().parse(source));
        }
        catch (SAXException | ParserConfigurationException e)
        {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @param required if true, a missing child is a ParseException; otherwise it gives null
     * @return the text of the first child element with the tag
     */
    public static String getChildValue(Element parent, String tag, boolean required) throws ParseException
    {
        Node[] children = getAllChildrenOfType(parent, tag);
        if (children.length == 0)
        {
            if (required)
                throw new ParseException("Missing element " + tag + " in " + parent.getTagName());
            return null;
        }
        return children[0].getTextContent();
    }

    /**
     * @return the attribute's value, or null if it is not there
     */
    public static String getAttributeValue(Element element, String name)
    {
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    /**
     * @return the child elements with the tag, in document order
     */
    public static Node[] getAllChildrenOfType(Element parent, String tag)
    {
        List<Node> result = new ArrayList<Node>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName()))
                result.add(n);
        }
        return result.toArray(new Node[result.size()]);
    }
}
