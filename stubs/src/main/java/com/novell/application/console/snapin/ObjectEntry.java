// Stand-in for the directory console library: an object of the directory tree, an <object> element
// of the tree file that the directory stand-in keeps (see DSAccess).
package com.novell.application.console.snapin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.novell.core.util.XmlUtil;

/**
 * An object has a class, a name, attribute values (&lt;value attr=".."&gt; elements) and child
 * objects.
 */
public class ObjectEntry
{
    private final Element m_element;

    public ObjectEntry(Element element)
    {
        m_element = element;
    }

    public String getName()
    {
        return m_element.getAttribute("name");
    }

    /**
     * @return the containing object, or null for the tree's root
     */
    public ObjectEntry getParent()
    {
        return m_element.getParentNode() instanceof Element ? new ObjectEntry((Element) m_element.getParentNode()) : null;
    }

    public String getClassName()
    {
        return m_element.getAttribute("class");
    }

    public List<ObjectEntry> getChildren()
    {
        List<ObjectEntry> children = new ArrayList<ObjectEntry>();
        for (Node child : XmlUtil.getAllChildrenOfType(m_element, "object"))
            children.add(new ObjectEntry((Element) child));
        return children;
    }

    /**
     * @return the child object with this name (ignoring case), or null
     */
    public ObjectEntry getChild(String name)
    {
        return getChildren().stream().filter(c -> c.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * @return the child object with this name, added with this class if there is none
     */
    public ObjectEntry addChild(String className, String name)
    {
        if (getChild(name) != null)
            return getChild(name);
        Element child = m_element.getOwnerDocument().createElement("object");
        child.setAttribute("class", className);
        child.setAttribute("name", name);
        m_element.appendChild(child);
        return new ObjectEntry(child);
    }

    public List<String> getValues(String attribute)
    {
        List<String> values = new ArrayList<String>();
        for (Node value : values(attribute))
            values.add(value.getTextContent());
        return values;
    }

    /**
     * Replaces the attribute's values; they go before the child objects.
     */
    public void setValues(String attribute, Collection<String> values)
    {
        for (Node value : values(attribute))
            m_element.removeChild(value);
        Node[] children = XmlUtil.getAllChildrenOfType(m_element, "object");
        for (String value : values)
        {
            Element element = m_element.getOwnerDocument().createElement("value");
            element.setAttribute("attr", attribute);
            element.setTextContent(value);
            m_element.insertBefore(element, children.length > 0 ? children[0] : null);
        }
    }

    private List<Node> values(String attribute)
    {
        List<Node> values = new ArrayList<Node>();
        for (Node value : XmlUtil.getAllChildrenOfType(m_element, "value"))
        {
            if (attribute.equals(((Element) value).getAttribute("attr")))
                values.add(value);
        }
        return values;
    }
}
