// Stand-in for the product's package manager: makes a new version of a catalog package.
package com.novell.idm.packagemanager.actions;

import org.eclipse.emf.ecore.util.EcoreUtil;

import com.novell.idm.model.IdmCatalog;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.packages.PackageVersion;

public class NewPackageVersionAction
{
    /**
     * Adds a copy of the package with the given version to its catalog. A version without a build
     * number keeps the package's build number.
     * 
     * @return the new package
     */
    public IdmPackage performActionNoWizard(IdmPackage pkg, PackageVersion version)
    {
        if (version.getBuildId() == 0)
            version.setBuildId(pkg.getPackageVersion().getBuildId());
        IdmPackage newPackage = EcoreUtil.copy(pkg);
        newPackage.setPackageVersion(version);
        ((IdmCatalog) pkg.eContainer()).getAllPackages().add(newPackage);
        return newPackage;
    }
}
