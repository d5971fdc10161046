// Stand-in for the product's package services: what a package bundle and a catalog package share.
package com.novell.idm.packages;

import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;

import org.osgi.framework.Constants;

/**
 * A package is described by its manifest: Bundle-SymbolicName (id), Bundle-Version
 * (major.minor.micro.build), Bundle-Name, Package-ShortName, Package-Type (2 driver, 3 driver
 * set, 4 identity vault), Package-Drivers (the drivers a base package sets up), Package-Requires
 * and Package-Recommends (short names of mandatory and optional packages), Package-Prompts
 * (names of its prompts, each in prompts/&lt;name&gt;.xml).
 */
public interface IPackageInfo
{
    String SHORT_NAME = "Package-ShortName";
    String TYPE = "Package-Type";
    String DRIVERS = "Package-Drivers";
    String REQUIRES = "Package-Requires";
    String RECOMMENDS = "Package-Recommends";
    String PROMPTS = "Package-Prompts";
    String PROMPT_FILE = "prompts/%s.xml";

    /**
     * @return the package's manifest headers
     */
    Attributes getManifest();

    default String getShortName()
    {
        return getManifest().getValue(SHORT_NAME);
    }

    default String getPackageId()
    {
        return getManifest().getValue(Constants.BUNDLE_SYMBOLICNAME);
    }

    default PackageVersion getPackageVersion()
    {
        return new PackageVersion(getManifest().getValue(Constants.BUNDLE_VERSION));
    }

    default Integer getPackageType()
    {
        return Integer.valueOf(getManifest().getValue(TYPE).trim());
    }

    /**
     * @return true if the package sets up drivers
     */
    default boolean getBasePackage()
    {
        return getManifest().getValue(DRIVERS) != null;
    }

    /**
     * @return the comma-separated values of a header, none if it is absent
     */
    default List<String> getValues(String header)
    {
        List<String> values = new ArrayList<String>();
        String value = getManifest().getValue(header);
        for (String v : value == null ? new String[0] : value.split(","))
        {
            if (!v.isBlank())
                values.add(v.trim());
        }
        return values;
    }
}
