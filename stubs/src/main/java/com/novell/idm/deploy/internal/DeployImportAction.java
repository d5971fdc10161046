// Stand-in for the product's deploy services: import from a directory (not available yet).
package com.novell.idm.deploy.internal;

import java.util.ArrayList;
import java.util.HashMap;

import com.novell.core.datatools.access.nds.DSAccess;
import com.novell.core.defs.StatusResult;
import com.novell.idm.model.IdentityVault;

public class DeployImportAction
{
    private final HashMap<String, ArrayList<StatusResult>> m_itemizedResults = new HashMap<String, ArrayList<StatusResult>>();
    private final ArrayList<StatusResult> m_results = new ArrayList<StatusResult>();

    public void initImportAction()
    {
        m_itemizedResults.clear();
        m_results.clear();
    }

    public void runWithInfo(IdentityVault vault, ArrayList<ImportTarget> targets, boolean b1, boolean b2)
    {
        m_results.add(new StatusResult(vault.getName(), 3, DSAccess.NOT_AVAILABLE, null));
    }

    public HashMap<String, ArrayList<StatusResult>> getItemizedStatusResults()
    {
        return m_itemizedResults;
    }

    public ArrayList<StatusResult> getStatusResults()
    {
        return m_results;
    }
}
