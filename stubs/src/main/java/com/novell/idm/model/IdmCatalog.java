// Stand-in for the product's project model: the project's package catalog.
package com.novell.idm.model;

import org.eclipse.emf.common.util.EList;

/**
 * The packages imported into a project.
 */
public class IdmCatalog extends Item
{
    /**
     * @return the package with this id and version, or null
     */
    public IdmPackage getPackageByIdAndVersion(String id, String version)
    {
        for (IdmPackage pkg : getAllPackages())
        {
            if (id.equals(pkg.getPackageId()) && version.equals(pkg.getPackageVersion().getVersion()))
                return pkg;
        }
        return null;
    }

    public EList<IdmPackage> getAllPackages()
    {
        return list("packages");
    }
}
