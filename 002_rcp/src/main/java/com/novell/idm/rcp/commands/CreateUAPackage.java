package com.novell.idm.rcp.commands;

import com.novell.core.util.HeadlessLog;
import com.novell.core.util.JavaUtil;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.packagemanager.actions.BuildPackageAction;
import com.novell.idm.packagemanager.actions.NewPackageVersionAction;
import com.novell.idm.packagemanager.actions.PublishPackageAction;
import com.novell.idm.packages.PackageVersion;
import com.novell.idm.rcp.internal.PackageOperation;
import com.novell.idm.rcp.prompts.InfoProvider;

/**
 * Headless command that imports a package into a project, creates a new version of it, then builds
 * and publishes that version.
 */
public class CreateUAPackage extends BasicHeadlessCommand {

	private String m_packageDir;
	private String m_pkg;
	private String m_version;
	private String m_buildLocation;
	private String m_publishLocation;
	private boolean m_shouldOverwrite;

	private PackageOperation m_packageOperation;
	private String m_pkgName;

	private String m_upgradeProject;

	/**
	 * Constructor which uses IP object for initialization 
	 * @param ip
	 */
	public CreateUAPackage(InfoProvider ip) {
		
		// Version comes from getAdmin, build and publish locations from getDriverOptions and
		// getOptionsFile, the package name from getDriverContext.
		this.m_packageDir = ip.getPackageDir();
		this.m_pkg = ip.getAdminPass();
		this.m_version = ip.getAdmin();
		this.m_buildLocation = ip.getDriverOptions();
		this.m_publishLocation = ip.getOptionsFile();
		this.m_shouldOverwrite = ip.shouldOverWrite();
		this.m_pkgName = ip.getDriverContext();
		this.m_upgradeProject = ip.getUpgradeProjectName();
	}

	@Override
	public int init() {

		// call the super init
		return super.init();

	}

	@Override
	public int execute() {

		// 1. import Project
		if (JavaUtil.hasString(this.m_upgradeProject)) {
			// A named upgrade project is used under that exact name; otherwise IDM4 gets a numeric
			// suffix if taken.
			if (getIDMProject(m_upgradeProject, this.m_shouldOverwrite) != EXIT_OK)
				return EXIT_ERROR;

		} else {
			if (getIDMProject(PROJECT_NAME_CONSTANT, this.m_shouldOverwrite, true) != EXIT_OK)
				return EXIT_ERROR;
		}

		// 2. create VaultInfo
		getIdentityVaultandDriverSet(null, null, null, null, null);

		// 3. Create PackageOperation class
		m_packageOperation = new PackageOperation(m_vault, m_catalog, m_dSet, this.m_packageDir);

		//4. if need to import then import the packages
		if (this.m_packageDir != null)
			m_packageOperation.addPackages();

		//5. import the new package into catalog
		IdmPackage pkg = m_packageOperation.importPackage(m_pkgName, m_version);

		//6. Create a new Version of package
		NewPackageVersionAction npa = new NewPackageVersionAction();
		PackageVersion pkgVersion = new PackageVersion(m_version);
		IdmPackage newPkg = npa.performActionNoWizard(pkg, pkgVersion);

		//7. Increment the build version and set it back
		PackageVersion newPkgVersion = newPkg.getPackageVersion();
		// The new version's build id is raised by one after creation, e.g. 3 becomes 4.
		newPkgVersion.setBuildId(newPkgVersion.getBuildId() + 1);
		newPkg.setPackageVersion(newPkgVersion);

		//8. initialize the provisioning data for the package
		pkg.initProvisioningData(newPkgVersion.getMajorVersion() + "." + newPkgVersion.getMinorVersion());

		//9. Perform build action
		try {
			// A build or publish failure is logged and execute returns EXIT_ERROR; cleanup still
			// saves the project.
			BuildPackageAction bpa = new BuildPackageAction();
			bpa.performAction(newPkg, m_buildLocation, true);

			//10. Perform publish action 
			PublishPackageAction ppa = new PublishPackageAction();
			ppa.performAction(newPkg, m_publishLocation, this.m_buildLocation);
		} catch (Exception e) {
			HeadlessLog.error("Error while building or publishing the package: " + e);
			return EXIT_ERROR;
		}

		// Save the project
		saveProject();

		// call super.execute
		return super.execute();
	}

}
