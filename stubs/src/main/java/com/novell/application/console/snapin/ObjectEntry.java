// Stand-in for the directory console library: an object of the directory tree.
package com.novell.application.console.snapin;

public class ObjectEntry
{
    private final String m_name;
    private final ObjectEntry m_parent;

    public ObjectEntry(String name, ObjectEntry parent)
    {
        m_name = name;
        m_parent = parent;
    }

    public String getName()
    {
        return m_name;
    }

    public ObjectEntry getParent()
    {
        return m_parent;
    }
}
