// Stand-in for the product's deploy services: imports driver sets and drivers from the directory tree into the project.
package com.novell.idm.deploy.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.Properties;

import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.datatools.access.nds.DSUtil;
import com.novell.core.defs.StatusResult;
import com.novell.designer.model.CString;
import com.novell.designer.model.impl.CoreModelFactoryImpl;
import com.novell.idm.deploy.internal.exporter.DeployExporter;
import com.novell.idm.deploy.internal.exporter.DeployExporter_SecurityEquals;
import com.novell.idm.deploy.project.ProjectManager;
import com.novell.idm.model.Application;
import com.novell.idm.model.Driver;
import com.novell.idm.model.DriverSet;
import com.novell.idm.model.IdentityVault;
import com.novell.idm.model.IdmCatalog;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.model.Item;
import com.novell.idm.model.Server;
import com.novell.idm.packages.PackageBundle;
import com.novell.idm.packages.PackagePrompt;
import com.novell.idm.packages.PackageUtil;
import com.novell.idm.services.ModelItemManager;

/**
 * Reads what DeployExporter.deployIdentityVault writes. A package named in the tree comes from the
 * project's catalog, else from the installed package bundles.
 */
public class DeployImportAction
{
    private final HashMap<String, ArrayList<StatusResult>> m_itemizedResults = new HashMap<String, ArrayList<StatusResult>>();
    private final ArrayList<StatusResult> m_results = new ArrayList<StatusResult>();

    public void initImportAction()
    {
        m_itemizedResults.clear();
        m_results.clear();
    }

    /**
     * Imports each driver set target into the vault's driver set of that name and context (added
     * if there is none), with its servers and the drivers of its child targets; the vault gets the
     * packages of the tree's root. Named parts such as "[Schema]" are not kept in the tree.
     */
    public void runWithInfo(IdentityVault vault, ArrayList<ImportTarget> targets, boolean b1, boolean b2)
    {
        for (ImportTarget target : targets)
        {
            ObjectEntry entry = target.getOE();
            if (entry == null && target.getName() == null)
                m_results.add(new StatusResult(2, "The object to import is not in the tree"));
            if (entry == null || !"Driver Set".equals(entry.getClassName()))
                continue;
            ObjectEntry root = entry;
            while (root.getParent() != null)
                root = root.getParent();
            read(root, vault);
            String context = DSUtil.getContext(entry);
            DriverSet driverSet = vault.getDriverSets().stream().filter(d -> d.getName().equalsIgnoreCase(entry.getName())
                    && context.equalsIgnoreCase(Objects.toString(d.getContext(), ""))).findFirst().orElse(null);
            if (driverSet == null)
            {
                driverSet = ProjectManager.getManager().createDefaultDriverSet(entry.getName(), vault);
                driverSet.setContext(context);
            }
            read(entry, driverSet);
            for (String dn : DSUtil.getServerListFromDSetNSO(entry))
            {
                if (driverSet.getServers().stream().noneMatch(s -> s.getDirectoryDN().equalsIgnoreCase(dn)))
                {
                    int dot = (dn + ".").indexOf('.');
                    DeployFactory.createServer(driverSet, dn.substring(0, dot), dn.substring(Math.min(dot + 1, dn.length())));
                }
            }
            for (ImportTarget child : target.getChildTargetAL())
                importDriver(vault, driverSet, child.getOE());
        }
    }

    private void importDriver(IdentityVault vault, DriverSet driverSet, ObjectEntry entry)
    {
        Driver driver = driverSet.getDrivers().stream().filter(d -> d.getName().equalsIgnoreCase(entry.getName())).findFirst()
                .orElseGet(() -> DeployFactory.createDriver(driverSet, entry.getName()));
        read(entry, driver);
        driver.getSecurityEquivalences().clear();
        for (String dn : entry.getValues(DeployExporter_SecurityEquals.SECURITY_EQUALS))
        {
            CString equivalence = CoreModelFactoryImpl.eINSTANCE.createCString();
            equivalence.setValue(dn);
            driver.getSecurityEquivalences().add(equivalence);
        }
        if (driver.getApplication() == null)
        {
            Application app = ModelItemManager.getInstance().getBestAvailableApp(driver);
            vault.getDomain().getDomainItems().add(app);
            driver.setApplication(app);
        }
        result(driver, 0, "Imported");
    }

    /**
     * Installs the entry's packages on the item and sets their GCVs to the entry's values.
     */
    private void read(ObjectEntry entry, Item item)
    {
        Properties values = new Properties();
        for (String value : entry.getValues(DeployExporter.CONFIG_VALUES))
            values.setProperty(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1));
        IdmCatalog catalog = ProjectManager.getManager().getCatalog();
        for (String key : entry.getValues(DeployExporter.PACKAGES))
        {
            String id = key.substring(0, key.lastIndexOf('_')), version = key.substring(key.lastIndexOf('_') + 1);
            PackageBundle bundle = PackageUtil.getPackageBundles().values().stream()
                    .filter(b -> id.equals(b.getPackageId()) && version.equals(b.getPackageVersion().getVersion())).findFirst().orElse(null);
            try
            {
                if (catalog.getPackageByIdAndVersion(id, version) == null && bundle != null)
                    PackageUtil.doImport(catalog, bundle, false);
            }
            catch (Exception e)
            {
                result(item, 2, e.getMessage());
            }
            IdmPackage pkg = catalog.getPackageByIdAndVersion(id, version);
            if (pkg == null)
                result(item, 1, "The package " + key + " is neither in the catalog nor in the package folders");
            else if (!PackageUtil.getInstalledPackages(item).contains(pkg))
                PackageUtil.installPackage(item, pkg);
            for (PackagePrompt prompt : pkg == null ? new ArrayList<PackagePrompt>() : pkg.getPackagePrompts())
                PackageUtil.patchAllGCVValues(pkg, values, prompt, item);
        }
    }

    private void result(Item item, int severity, String message)
    {
        m_itemizedResults.computeIfAbsent(item.getDirectoryDN(), dn -> new ArrayList<StatusResult>()).add(new StatusResult(severity, message));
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
