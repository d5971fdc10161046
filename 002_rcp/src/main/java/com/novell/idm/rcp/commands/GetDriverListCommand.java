/*
 * Prints to the headless log either the base packages found in a package directory or a tree of
 * the project's identity vault, driver sets, servers, drivers and installed packages. The package
 * listing wins when both flags are set, and with neither flag execute does nothing and returns 0.
 * The tree path loads the project and resolves the inherited m_vault. printIDVDetails then walks
 * down through printDriverSetDetails and printDriverDetails, and each level calls
 * printPackageDetails for its own packages.
 */
package com.novell.idm.rcp.commands;

import com.novell.core.util.HeadlessLog;
import com.novell.core.util.JavaUtil;
import com.novell.idm.model.Driver;
import com.novell.idm.model.DriverSet;
import com.novell.idm.model.IdmPackage;
import com.novell.idm.model.Server;
import com.novell.idm.packages.PackageBundle;
import com.novell.idm.rcp.internal.LiveOperation;
import com.novell.idm.rcp.internal.PackageOperation;
import com.novell.idm.rcp.prompts.InfoProvider;

import java.util.List;

import org.eclipse.emf.common.util.EList;

/**
 * 
 * Command to display the driver list
 * 
 */
public class GetDriverListCommand extends BasicHeadlessCommand {

	private boolean m_printDriversList;
	private boolean m_printPackagesList;
	
	private String m_packageDir;
	private PackageOperation m_packageOperation;
	private LiveOperation m_liveOperation;
	
	private String m_host;
	private String m_admin;
	private String m_password;
	private String m_context;

	private String m_upgradeLocation;
	private boolean m_shouldOverwrite;

	
	public GetDriverListCommand(InfoProvider ip) {
		m_printPackagesList =  ip.printPackagesList();
		m_printDriversList = ip.printDriverList();
		m_packageDir = ip.getPackageDir();
		
		m_host = ip.getHost();
		m_admin = ip.getAdmin();
		m_password = ip.getAdminPass();
		m_context = ip.getDriverContext();
		
		m_upgradeLocation = ip.getUpgradeProjectName();
		m_shouldOverwrite = ip.shouldOverWrite();
	}
	
	@Override
	public int init() {
		return super.init();
	}
	
	@Override 
	public int execute() {
		int error = 0;
		

		if (m_printPackagesList){
			
			//create package operation object
			m_packageOperation = new PackageOperation(null, null, null, m_packageDir);

			//adding packages to the project
			if (m_packageDir != null) {
				m_packageOperation.addPackages();
			}
			
			List<PackageBundle> bundles = m_packageOperation.getBasePackages();
			m_packageOperation.printBasePackages(bundles);
		
		} else if (m_printDriversList) {
			//we need to pass IDV host, password, context here
			
			// create or get the project object
			
			if (JavaUtil.hasString(m_upgradeLocation)) {
				//get the project from this location
				error = getIDMProject(m_upgradeLocation, m_shouldOverwrite);
			} else {
				error = getIDMProject(PROJECT_NAME_CONSTANT, m_shouldOverwrite, false);
			}
			if (error != 0) {
				return error;
			}

			
			 // No driver set name is passed; the printout below covers every driver set on the
			 // vault rather than a single one.
			 getIdentityVaultandDriverSet(m_host, m_context, m_admin, m_password, null);
			 
			 //printing the packages and drivers for each driverset
			printIDVDetails();
			
		}
		
		return error;
	}
	
	//assumes that IDV has been created and updated
	private static String IDV_TAB = "";
	/**
	 * These indents shape the tree: servers and drivers share five spaces, and packages use eight
	 * at every level, so vault, set and driver packages line up alike.
	 */
	private static String DRIVERSET_TAB = "  ";
	private static String DRIVER_TAB = "     ";
	private static String SERVER_TAB = "     ";
	private static String PACKAGES_TAB = "        ";

	
	void printIDVDetails() {
		
		// With no resolved vault nothing is printed, and execute still returns 0.
		if (m_vault == null) {
			return;
		}
		
		//print the details of this
		boolean bPasswordSet = false;
		
		// Only whether a password is set is printed, never its value.
		if (JavaUtil.hasString(m_vault.getPassword())) {
			bPasswordSet = true;
		}
		
		HeadlessLog.info(IDV_TAB  + "IDV" + " " + "--> host:" + m_vault.getHost() + " , " + "Admin: " + m_vault.getUserName() + " , " + "Password: " + bPasswordSet);
			
		EList<IdmPackage> packages = m_vault.getInstalledPackages();
		
		//if not packages => directly go for drivers
		if (packages != null && !packages.isEmpty()) {
			
			// Vault packages print before any driver set, so they read as belonging to the IDV
			// line above them.
			printPackageDetails(packages);
		}
		
		//getting each driver set for this identity vault
		EList<DriverSet> driverSets = m_vault.getDriverSets();
		
		for (DriverSet dSet : driverSets){
			printDriverSetDetails(dSet);		
		}

	}
	
	private void printDriverSetDetails(DriverSet dSet) {
		
		HeadlessLog.info(DRIVERSET_TAB + "Driver Set Name: " + dSet.getName()) ;
		
		EList<Server> servers = dSet.getServers();
		
		for (Server server : servers){
			HeadlessLog.info(SERVER_TAB + "Server Name:" +" " + " " + server.getName()) ;
		}
		
		EList<IdmPackage> packages = dSet.getInstalledPackages();
		
		//if not packages => directly go for drivers
		if (packages != null && !packages.isEmpty()) {
			
			printPackageDetails(packages);
		}
		
		//display drivers
		EList<Driver> drivers = dSet.getDrivers();		

		for (Driver driver : drivers) {
			printDriverDetails(driver);
		}
	
	}
	
	private void printDriverDetails(Driver driver) {
		HeadlessLog.info(DRIVER_TAB + "Driver Name: " + driver.getName());
		
		EList<IdmPackage> packages = driver.getInstalledPackages();
		
		// A driver with no installed packages prints only its name line.
		if (packages != null && !packages.isEmpty()) {
			printPackageDetails(packages);
		}
	}


	private void printPackageDetails(List<IdmPackage> packages) {
	
		for (IdmPackage pkg : packages) {
			// Each package prints on one line with its name, short name and version string.
			HeadlessLog.info(PACKAGES_TAB + "Package Name: " + pkg.getName() + " , " + "ShortName: " + pkg.getShortName() + " , " + "Package Version: " + pkg.getPackageVersion().getVersion());
		}
		
	}
}
