// Stand-in for the product's package services: finds package bundles, imports, installs and fills in packages.
package com.novell.idm.packages;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.novell.core.defs.StatusResult;
import com.novell.core.util.XmlUtil;
import com.novell.idm.model.Driver;
import com.novell.idm.model.IdmCatalog;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.model.Item;

public class PackageUtil
{
    /**
     * @return the installed bundles that are packages, keyed by id_version
     */
    public static HashMap<String, PackageBundle> getPackageBundles()
    {
        HashMap<String, PackageBundle> packages = new HashMap<String, PackageBundle>();
        for (Bundle bundle : FrameworkUtil.getBundle(PackageUtil.class).getBundleContext().getBundles())
        {
            if (bundle.getHeaders("").get(IPackageInfo.SHORT_NAME) != null)
                packages.put(bundle.getSymbolicName() + "_" + bundle.getVersion(), new PackageBundle(bundle));
        }
        return packages;
    }

    public static List<Bundle> getBundles(String symbolicName)
    {
        List<Bundle> bundles = new ArrayList<Bundle>();
        for (Bundle bundle : FrameworkUtil.getBundle(PackageUtil.class).getBundleContext().getBundles())
        {
            if (symbolicName.equals(bundle.getSymbolicName()))
                bundles.add(bundle);
        }
        return bundles;
    }

    /**
     * Each package follows the packages it requires (and, unless mandatoryOnly, recommends): the
     * newest package bundle of that short name, else the catalog's package. A missing one is an
     * error result.
     */
    public static List<IPackageInfo> getDependencyBundles(List<PackageBundle> bundles, IdmCatalog catalog,
            List<StatusResult> results, boolean mandatoryOnly)
    {
        List<IPackageInfo> ordered = new ArrayList<IPackageInfo>();
        List<IPackageInfo> candidates = new ArrayList<IPackageInfo>(getPackageBundles().values());
        candidates.sort((a, b) -> b.getPackageVersion().getVersion().compareTo(a.getPackageVersion().getVersion()));
        candidates.addAll(catalog.getAllPackages());
        Set<String> seen = new HashSet<String>();
        for (PackageBundle bundle : bundles)
            addWithDependencies(bundle, candidates, results, mandatoryOnly, seen, ordered);
        return ordered;
    }

    private static void addWithDependencies(IPackageInfo pkg, List<IPackageInfo> candidates,
            List<StatusResult> results, boolean mandatoryOnly, Set<String> seen, List<IPackageInfo> ordered)
    {
        if (!seen.add(pkg.getShortName()))
            return;
        List<String> names = pkg.getValues(IPackageInfo.REQUIRES);
        if (!mandatoryOnly)
            names.addAll(pkg.getValues(IPackageInfo.RECOMMENDS));
        for (String name : names)
        {
            IPackageInfo dependency = candidates.stream().filter(c -> name.equals(c.getShortName())).findFirst().orElse(null);
            if (dependency == null)
                results.add(new StatusResult(2, pkg.getShortName() + " needs the package " + name + ", which is not found"));
            else
                addWithDependencies(dependency, candidates, results, mandatoryOnly, seen, ordered);
        }
        ordered.add(pkg);
    }

    /**
     * Adds the bundle's package, with its prompts, to the catalog.
     * 
     * @param overwrite not read: callers import a package only if the catalog lacks it
     */
    public static void doImport(IdmCatalog catalog, PackageBundle bundle, boolean overwrite) throws PackageException
    {
        IdmPackage pkg = new IdmPackage();
        pkg.setName(bundle.getManifest().getValue(Constants.BUNDLE_NAME));
        pkg.setManifest(bundle.getManifest());
        for (String name : bundle.getValues(IPackageInfo.PROMPTS))
        {
            String file = String.format(IPackageInfo.PROMPT_FILE, name);
            URL entry = bundle.getBundle().getEntry(file);
            if (entry == null)
                throw new PackageException(bundle.getFileName() + " has no " + file, null);
            PackagePrompt prompt = new PackagePrompt();
            prompt.setName(name);
            try (InputStream in = entry.openStream())
            {
                prompt.setGCVResponses(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            catch (IOException e)
            {
                throw new PackageException("Cannot read " + file + " of " + bundle.getFileName(), e);
            }
            pkg.getPackagePrompts().add(prompt);
        }
        catalog.getAllPackages().add(pkg);
    }

    /**
     * @return the first base package installed on the driver, or null
     */
    public static IdmPackage getBasePackage(Driver driver)
    {
        for (IdmPackage pkg : driver.getInstalledPackages())
        {
            if (pkg.getBasePackage())
                return pkg;
        }
        return null;
    }

    /**
     * @return the packages installed on a vault, driver set or driver; null for other items
     */
    @SuppressWarnings("unchecked")
    public static List<IdmPackage> getInstalledPackages(Item target)
    {
        EStructuralFeature installed = target.eClass().getEStructuralFeature("installedPackages");
        return installed == null ? null : (List<IdmPackage>) target.eGet(installed);
    }

    public static void installPackage(Item target, IdmPackage pkg)
    {
        getInstalledPackages(target).add(pkg);
    }

    public static void uninstallPackage(Item target, IdmPackage pkg)
    {
        getInstalledPackages(target).remove(pkg);
    }

    /**
     * Sets the prompt's GCVs to the values given for them by name.
     * 
     * @return the prompt's answers afterwards
     */
    public static String patchAllGCVValues(IdmPackage pkg, Properties values, PackagePrompt prompt, Item target)
    {
        if (values != null)
        {
            Document doc = XmlUtil.parseXMLDocument(prompt.getGCVResponses()).getXMLDocument();
            NodeList gcvs = doc.getElementsByTagName("gcv");
            for (int i = 0; i < gcvs.getLength(); i++)
            {
                Element gcv = (Element) gcvs.item(i);
                if (values.getProperty(gcv.getAttribute("name")) != null)
                    gcv.setTextContent(values.getProperty(gcv.getAttribute("name")));
            }
            StringWriter xml = new StringWriter();
            try
            {
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
            }
            catch (TransformerException e)
            {
                throw new IllegalStateException(e);
            }
            prompt.setGCVResponses(xml.toString());
        }
        return pkg.getShortName() + " prompt " + prompt.getName() + " on " + target.getName() + ": " + prompt.getGCVResponses();
    }

    /**
     * @return one line "GCV Name : name;type;display name; GCV Prompt : prompt=value" per GCV of
     *         the package's prompts
     */
    public static String displayHeadlessPackages(IdmPackage pkg, Item target)
    {
        StringBuilder lines = new StringBuilder();
        for (PackagePrompt prompt : pkg.getPackagePrompts())
        {
            NodeList gcvs = XmlUtil.parseXMLDocument(prompt.getGCVResponses()).getXMLDocument().getElementsByTagName("gcv");
            for (int i = 0; i < gcvs.getLength(); i++)
            {
                Element gcv = (Element) gcvs.item(i);
                lines.append("GCV Name : " + gcv.getAttribute("name") + ";" + gcv.getAttribute("type") + ";"
                        + gcv.getAttribute("display-name") + "; GCV Prompt : " + prompt.getName() + "="
                        + gcv.getTextContent().trim() + "\r\n");
            }
        }
        return lines.toString();
    }
}
