// Stand-in for the product's deploy services: a directory object to import.
package com.novell.idm.deploy.internal;

import java.util.ArrayList;

import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.datatools.access.nds.DSAccess;

public class ImportTarget
{
    private final ObjectEntry m_entry;
    private final String m_name;
    private final ArrayList<ImportTarget> m_children = new ArrayList<ImportTarget>();

    /**
     * @param withChildren whether the object's children are imported too
     */
    public ImportTarget(ObjectEntry entry, DSAccess access, boolean withChildren)
    {
        m_entry = entry;
        m_name = null;
        if (withChildren && entry != null)
        {
            for (ObjectEntry child : entry.getChildren())
                m_children.add(new ImportTarget(child, access));
        }
    }

    public ImportTarget(ObjectEntry entry, DSAccess access)
    {
        this(entry, access, false);
    }

    /**
     * @param name a named part of the directory such as "[Schema]"
     */
    public ImportTarget(String name, DSAccess access)
    {
        m_entry = null;
        m_name = name;
    }

    public ArrayList<ImportTarget> getChildTargetAL()
    {
        return m_children;
    }

    public ObjectEntry getOE()
    {
        return m_entry;
    }

    /**
     * @return the name of a named part, else null
     */
    public String getName()
    {
        return m_name;
    }
}
