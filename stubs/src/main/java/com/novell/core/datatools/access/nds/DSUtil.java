// Stand-in for the product's directory access: directory operations on the tree of a DSAccess.
package com.novell.core.datatools.access.nds;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.NamespaceException;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.defs.StatusResult;
import com.novell.core.util.XmlUtil;

/**
 * DNs are dotted and name the object first, e.g. "Driver1.DriverSet.system"; names match
 * ignoring case. The namespace arguments are those of {@link DSAccess#getNDSNamespace()}.
 */
public class DSUtil
{
    /**
     * @return the object, or null if it is not in the tree
     */
    public static ObjectEntry getOEFromDN(DSAccess access, String dn) throws SPIException
    {
        String[] names = dn.split("(?<!\\\\)\\.");
        ObjectEntry entry = access.getRootOE();
        for (int i = names.length - 1; i >= 0 && entry != null; i--)
            entry = entry.getChild(names[i]);
        return entry;
    }

    /**
     * Adds the object of a &lt;ds-object ds-object-class=".." ds-object-name=".."&gt; element
     * under base, and likewise its nested ds-object elements, then writes the tree.
     */
    public static void createContainmentStructure(Object namespace, Element dsObject, Object parent,
            ObjectEntry base, ArrayList<StatusResult> results) throws SPIException
    {
        ObjectEntry entry = base.addChild(dsObject.getAttribute("ds-object-class"), dsObject.getAttribute("ds-object-name"));
        for (Node child : XmlUtil.getAllChildrenOfType(dsObject, "ds-object"))
            createContainmentStructure(namespace, (Element) child, parent, entry, results);
        ((DSAccess) namespace).save();
    }

    /**
     * @return the server of the tree
     */
    public static ObjectEntry getDefaultServerOE(DSAccess access) throws SPIException
    {
        return getOEFromDN(access, access.getRootOE().getValues("server").get(0));
    }

    public static String getContext(ObjectEntry entry)
    {
        return getDNFromOE(entry.getParent());
    }

    /**
     * @return the dotted DN; "" for the tree's root
     */
    public static String getDNFromOE(ObjectEntry entry)
    {
        if (entry.getParent() == null)
            return "";
        String context = getContext(entry);
        return context.isEmpty() ? entry.getName() : entry.getName() + "." + context;
    }

    /**
     * @return the object, from which the attributes are read
     */
    public static ObjectEntry getNSOFromOE_ReadAttributes(ObjectEntry entry, String attributes) throws SPIException, NamespaceException
    {
        return entry;
    }

    /**
     * @return the DNs of the servers of the driver set
     */
    public static List<String> getServerListFromDSetNSO(ObjectEntry driverSet)
    {
        return driverSet.getValues("DirXML-ServerList");
    }

    /**
     * Records in the driver that it runs on the server, and writes the tree.
     * 
     * @return 1 if the driver was started
     * @throws SPIException if the driver or the server is not in the tree
     */
    public static int startDriver(String driverDN, String serverDN, String treeName, ObjectEntry root, Object namespace)
            throws SPIException
    {
        DSAccess access = (DSAccess) namespace;
        ObjectEntry driver = getOEFromDN(access, driverDN);
        if (driver == null || getOEFromDN(access, serverDN) == null)
            throw new SPIException((driver == null ? driverDN : serverDN) + " is not in the tree " + treeName, -601);
        driver.setValues("state", List.of("running"));
        driver.setValues("server", List.of(serverDN));
        access.save();
        return 1;
    }
}
