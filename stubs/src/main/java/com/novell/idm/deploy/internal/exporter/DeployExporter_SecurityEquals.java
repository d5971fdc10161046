// Stand-in for the product's deploy services: security equivalences of drivers in the directory tree.
package com.novell.idm.deploy.internal.exporter;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.emf.common.util.EList;

import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.datatools.access.nds.DSAccess;
import com.novell.core.datatools.access.nds.DSUtil;
import com.novell.core.util.HeadlessLog;
import com.novell.designer.model.CString;

public class DeployExporter_SecurityEquals
{
    /** The attribute of a driver that holds the DNs of the objects it is security equivalent to. */
    public static final String SECURITY_EQUALS = "Security Equals";

    /**
     * Sets the driver's security equivalences in the tree to these objects, or with replace false
     * adds them, and writes the tree.
     * 
     * @return 0 on success, -1 if an object is not in the tree or the tree cannot be written
     */
    public static int updateDriverSEs(DSAccess access, ObjectEntry driver, EList<CString> equivalences, boolean replace)
    {
        int error = 0;
        Set<String> dns = new LinkedHashSet<String>(replace ? Set.of() : driver.getValues(SECURITY_EQUALS));
        try
        {
            for (CString equivalence : equivalences)
            {
                ObjectEntry entry = DSUtil.getOEFromDN(access, equivalence.getValue());
                if (entry != null)
                    dns.add(DSUtil.getDNFromOE(entry));
                else
                {
                    HeadlessLog.error("Security equivalence of " + driver.getName() + ": " + equivalence.getValue() + " is not in the tree");
                    error = -1;
                }
            }
            driver.setValues(SECURITY_EQUALS, dns);
            access.save();
        }
        catch (Exception e)
        {
            HeadlessLog.error(e.getMessage());
            error = -1;
        }
        return error;
    }
}
