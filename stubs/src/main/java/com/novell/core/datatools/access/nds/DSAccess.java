// Stand-in for the product's directory access: the directory side is not written yet, so no connection is made.
package com.novell.core.datatools.access.nds;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.application.console.snapin.ObjectEntry;

public class DSAccess
{
    public static final String NOT_AVAILABLE = "Directory access is not available yet";

    /**
     * @throws DSAccessException always, for now
     */
    public static DSAccess buildDSAccess(String host, String admin, String password) throws SPIException, DSAccessException
    {
        throw new DSAccessException(NOT_AVAILABLE + " (host " + host + ")");
    }

    public Object getNDSNamespace()
    {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }

    public ObjectEntry getRootOE()
    {
        throw new UnsupportedOperationException(NOT_AVAILABLE);
    }
}
