// Stand-in for the product's deploy services: exports an identity vault to a file or deploys it to its directory tree.
package com.novell.idm.deploy.internal.exporter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceImpl;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.datatools.access.nds.DSAccess;
import com.novell.core.datatools.access.nds.DSUtil;
import com.novell.core.defs.StatusResult;
import com.novell.core.util.HeadlessLog;
import com.novell.core.util.JavaUtil;
import com.novell.core.util.XmlUtil;
import com.novell.idm.deploy.internal.DeployProjectAction;
import com.novell.idm.deploy.internal.DeployTarget;
import com.novell.idm.model.Driver;
import com.novell.idm.model.DriverSet;
import com.novell.idm.model.IdentityVault;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.model.Item;
import com.novell.idm.model.Server;
import com.novell.idm.packages.PackagePrompt;
import com.novell.idm.packages.PackageUtil;

public class DeployExporter
{
    /** Attributes of the objects deployed: installed packages (id_version) and GCV values (name=value). */
    public static final String PACKAGES = "packages", CONFIG_VALUES = "configValues";

    /**
     * Writes a copy of the target item and its contents as XMI to the file export path of
     * {@link DeployProjectAction}; without a file export the vault is deployed to its tree.
     */
    public static void exportIdentityVault(IProgressMonitor monitor, DeployTarget target)
    {
        if (!DeployProjectAction.isFileExport())
        {
            ArrayList<StatusResult> results = new ArrayList<StatusResult>();
            deployIdentityVault((IdentityVault) target.getItem(), false, results);
            results.forEach(r -> HeadlessLog.info(r.getSeverityString() + ": " + r.getMessage()));
            return;
        }
        File file = new File(DeployProjectAction.getFileExportPath()).getAbsoluteFile();
        Resource export = new XMIResourceImpl(URI.createFileURI(file.getPath()));
        export.getContents().add(EcoreUtil.copy(target.getItem()));
        try
        {
            export.save(null);
            HeadlessLog.info("Exported " + target.getItem().getName() + " to " + file);
        }
        catch (IOException e)
        {
            HeadlessLog.error("Cannot export to " + file + ": " + e.getMessage());
        }
    }

    /**
     * Logs in to the vault's tree and writes into it the vault's packages (on the tree's root),
     * each driver set (a "Driver Set" object in the container of its context, with its servers)
     * and its drivers ("Driver" objects in it).
     * 
     * @param doNotOverwrite if true, objects already in the tree are left as they are
     * @param results gets an error for each driver set whose container is not in the tree, and a
     *            fatal result if the login or the writing fails
     */
    public static void deployIdentityVault(IdentityVault vault, boolean doNotOverwrite, List<StatusResult> results)
    {
        try
        {
            DSAccess access = DSAccess.buildDSAccess(vault.getHost(), vault.getUserName(), vault.getPassword());
            write(access.getRootOE(), vault);
            for (DriverSet driverSet : vault.getDriverSets())
            {
                String context = driverSet.getContext();
                ObjectEntry container = JavaUtil.hasString(context) ? DSUtil.getOEFromDN(access, context) : access.getRootOE();
                if (container == null)
                {
                    results.add(new StatusResult(driverSet.getDirectoryDN(), 2, "The container " + context + " is not in the tree", null));
                    continue;
                }
                ObjectEntry entry = deploy(container, "Driver Set", driverSet, doNotOverwrite, results);
                for (Driver driver : driverSet.getDrivers())
                    deploy(entry, "Driver", driver, doNotOverwrite, results);
            }
            access.save();
        }
        catch (Exception e)
        {
            results.add(new StatusResult(vault.getDirectoryDN(), 3, e.getMessage(), e));
        }
    }

    private static ObjectEntry deploy(ObjectEntry container, String className, Item item, boolean doNotOverwrite,
            List<StatusResult> results)
    {
        ObjectEntry entry = container.getChild(item.getName());
        if (entry != null && doNotOverwrite)
        {
            results.add(new StatusResult(item.getDirectoryDN(), 1, "is in the tree already and is left as it is", null));
            return entry;
        }
        entry = container.addChild(className, item.getName());
        write(entry, item);
        return entry;
    }

    private static void write(ObjectEntry entry, Item item)
    {
        List<String> packages = new ArrayList<String>(), values = new ArrayList<String>();
        for (IdmPackage pkg : PackageUtil.getInstalledPackages(item))
        {
            packages.add(pkg.getPackageId() + "_" + pkg.getPackageVersion().getVersion());
            for (PackagePrompt prompt : pkg.getPackagePrompts())
            {
                NodeList gcvs = XmlUtil.parseXMLDocument(prompt.getGCVResponses()).getXMLDocument().getElementsByTagName("gcv");
                for (int i = 0; i < gcvs.getLength(); i++)
                    values.add(((Element) gcvs.item(i)).getAttribute("name") + "=" + gcvs.item(i).getTextContent().trim());
            }
        }
        entry.setValues(PACKAGES, packages);
        entry.setValues(CONFIG_VALUES, values);
        if (item instanceof DriverSet)
        {
            List<String> servers = new ArrayList<String>();
            for (Server server : ((DriverSet) item).getServers())
                servers.add(server.getDirectoryDN());
            entry.setValues("DirXML-ServerList", servers);
        }
    }
}
