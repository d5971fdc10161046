// Stand-in for the product's directory access: directory operations (not available yet).
package com.novell.core.datatools.access.nds;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.NamespaceException;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.defs.StatusResult;

/**
 * Each operation needs a {@link DSAccess}, which cannot be had yet.
 */
public class DSUtil
{
    public static ObjectEntry getOEFromDN(DSAccess access, String dn) throws SPIException
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }

    public static void createContainmentStructure(Object namespace, Element dsObject, Object parent,
            ObjectEntry base, ArrayList<StatusResult> results)
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }

    public static ObjectEntry getDefaultServerOE(DSAccess access) throws SPIException
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }

    public static String getContext(ObjectEntry entry)
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }

    public static String getDNFromOE(ObjectEntry entry)
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }

    public static Object getNSOFromOE_ReadAttributes(ObjectEntry entry, String attributes) throws SPIException, NamespaceException
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }

    public static List<String> getServerListFromDSetNSO(Object driverSet)
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }

    /**
     * @return 1 if the driver was started
     */
    public static int startDriver(String driverDN, String serverDN, String treeName, ObjectEntry root, Object namespace)
            throws SPIException
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }
}
