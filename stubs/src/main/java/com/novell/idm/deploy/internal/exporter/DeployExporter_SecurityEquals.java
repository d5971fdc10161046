// Stand-in for the product's deploy services: security equivalences in the directory (not available yet).
package com.novell.idm.deploy.internal.exporter;

import org.eclipse.emf.common.util.EList;

import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.datatools.access.nds.DSAccess;
import com.novell.designer.model.CString;

public class DeployExporter_SecurityEquals
{
    /**
     * @return 0 on success, -1 on errors
     */
    public static int updateDriverSEs(DSAccess access, ObjectEntry driver, EList<CString> equivalences, boolean replace)
    {
        throw new UnsupportedOperationException(DSAccess.NOT_AVAILABLE);
    }
}
