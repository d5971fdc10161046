// Stand-in for the product's package services: an installed package bundle.
package com.novell.idm.packages;

import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;

import org.osgi.framework.Bundle;

public class PackageBundle implements IPackageInfo
{
    private final Bundle m_bundle;
    private final Attributes m_manifest = new Attributes();

    public PackageBundle(Bundle bundle)
    {
        m_bundle = bundle;
        Dictionary<String, String> headers = bundle.getHeaders("");
        for (Enumeration<String> keys = headers.keys(); keys.hasMoreElements();)
        {
            String key = keys.nextElement();
            m_manifest.putValue(key, headers.get(key));
        }
    }

    @Override
    public Attributes getManifest()
    {
        return m_manifest;
    }

    /**
     * @return the drivers the package sets up, or null if it is not a base package
     */
    public List<SupportedDriverInfo> getSupportedDrivers()
    {
        if (!getBasePackage())
            return null;
        List<SupportedDriverInfo> drivers = new ArrayList<SupportedDriverInfo>();
        for (String name : getValues(DRIVERS))
            drivers.add(new SupportedDriverInfo(name));
        return drivers;
    }

    public String getFileName()
    {
        return m_bundle.getLocation().substring(m_bundle.getLocation().lastIndexOf('/') + 1);
    }

    public Bundle getBundle()
    {
        return m_bundle;
    }
}
