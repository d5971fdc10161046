/*
 * Deploys driver packages from an IDM project in one of three modes, or only lists base packages
 * when the driver-list flag is set. The constructor copies every option from the InfoProvider.
 * init then splits a driver set name off the context. execute loads the project, resolves the
 * vault and driver set, and builds a LiveOperation and a PackageOperation over them. With a config
 * path it installs packages and exports the vault to that file; with prompt generation it only
 * generates prompts; otherwise it installs, deploys live and starts the drivers.
 */
package com.novell.idm.rcp.commands;

import com.novell.core.util.HeadlessLog;
import com.novell.core.util.JavaUtil;
import com.novell.idm.IdmModel;
import com.novell.idm.deploy.internal.DeployProjectAction;
import com.novell.idm.deploy.internal.DeployTarget;
import com.novell.idm.deploy.internal.exporter.DeployExporter;
import com.novell.idm.model.Driver;
import com.novell.idm.packages.PackageBundle;
import com.novell.idm.rcp.internal.DriverInformation;
import com.novell.idm.rcp.internal.LiveOperation;
import com.novell.idm.rcp.internal.PackageOperation;
import com.novell.idm.rcp.prompts.InfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Command to deploy and start drivers
 * 
 */

public class DriverDeployCommand extends BasicHeadlessCommand {
	
	private String m_configPath;
	private String m_packageDir;
	private String m_password;
	private boolean m_exportConfig;
	
	/**
	 * Returned by execute when installing packages or connecting fails, or when deployment reports
	 * failure after no earlier error.
	 */
	private static int EXIT_ERROR = -1;

	public static String PROP_COMMANDS = "eclipse.commands"; //$NON-NLS-1$

	private String m_driverSetName;
	private String m_driverOptions;
	private String m_url;
	
	private boolean m_printDriversList;
	

	
	private LiveOperation m_liveOperation;
	private PackageOperation m_packageOperation;
	
	private String m_admin;
	private String m_context;
	private String m_host;
	
	private boolean m_shouldOverwrite;
	private boolean m_shouldDeploySEs;
	private boolean m_syncServer;
	private String m_upgradeProjectName;
	private boolean m_onlyMandatory;
	private boolean m_doNotOverwriteDuringDeploys;
	
	/**
	 * Passed to both getDriversToInstall and populatePackages, which share it; it is not passed to
	 * getDriversToInstall when no driver options are given.
	 */
	private HashMap<String, ArrayList<String>> m_dependentPackagesList = new HashMap<String, ArrayList<String>>();

	
	public DriverDeployCommand(InfoProvider ip) {
		m_configPath = ip.getConfigFile();
		m_packageDir = ip.getPackageDir();
		m_admin = ip.getAdmin();
		m_host = ip.getHost();
		m_context = ip.getDriverContext();
		m_password = ip.getAdminPass();
		m_exportConfig = ip.isGeneratePrompts();
		m_driverOptions = ip.getDriverOptions();
		m_url = ip.getURL();
		m_printDriversList = ip.printDriverList();
		m_shouldOverwrite = ip.shouldOverWrite();
		m_shouldDeploySEs = ip.deploySEs();
		m_syncServer = ip.isSyncServer();
		m_upgradeProjectName = ip.getUpgradeProjectName();
		m_onlyMandatory = ip.isMandatoryOnly();
		m_doNotOverwriteDuringDeploys = ip.shouldOverwriteDuringDeploy();
	}

	@Override
	public int init() {
		int error = super.init();
		
		if (error == 0) {
			
			// A null or empty context takes the else branch, which sets the default set name
			// "DriverSet" and leaves the context unchanged.
			if ((m_context == null || m_context.isEmpty()) == false) {
				//assume context contains driver set details
				
				//need to determine driver set name
				int pos = this.getDriverSetNamePos(m_context);
				
				// A pos equal to the context length means no set name was split off, so the whole
				// context is kept. Otherwise the character at pos - 1 is dropped as a separator:
				// with pos 4 on "abc.def", the set name becomes "abc" and the context "def".
				if (pos == m_context.length()) {
					HeadlessLog.info("Using default DriverSet as DriverSet");
					m_driverSetName = "DriverSet";
				} else {
					//split the driver set name off the context
					m_driverSetName = m_context.substring(0, pos - 1);
					m_context = m_context.substring(pos);
								
				}
				
				
			} else {
				m_driverSetName = "DriverSet"; //$NON-NLS-1$
			}
			
			
		}
				
		return error;
	}
		
	@Override 
	public int execute() {
		int error = 0;
		

		// The list flag skips the project, vault and deployment and only prints the base packages
		// from the package directory.
		if (!m_printDriversList){
			if (JavaUtil.hasString(m_upgradeProjectName)) {
				//get the project from this location
				error = getIDMProject(m_upgradeProjectName, m_shouldOverwrite);
			} else {
				error = getIDMProject(PROJECT_NAME_CONSTANT, m_shouldOverwrite, true);
			}
			if (error != 0) {
				return error;
			}

		

		// Both operation objects below are built from the inherited m_vault, m_catalog and m_dSet,
		// so this call must come before them.
		getIdentityVaultandDriverSet(m_host, m_context, m_admin, m_password, m_driverSetName, m_doNotOverwriteDuringDeploys);
		
		//create a live operation object
		m_liveOperation = new LiveOperation(m_vault, m_host, m_context,	m_admin,	m_password	);
		
		//create a package operation object
		m_packageOperation = new PackageOperation(m_vault, 	m_catalog,	m_dSet,	m_packageDir);

		//adding packages to the project
		if (m_packageDir != null) {
			m_packageOperation.addPackages();
		}
		
		//see which drivers are to be installed
		List<String> driversList = null;
		if (m_driverOptions != null) {
			driversList = m_packageOperation.getDriversToInstall(m_driverOptions,m_dependentPackagesList);
		}

		List<DriverInformation> driversInfo = new ArrayList<DriverInformation>();
		error = m_packageOperation.populatePackages(driversList, m_dependentPackagesList, driversInfo, m_onlyMandatory);
		
		//contains an error
		if (error != 0) {
			return error;
		}
		
		//the resulting driver list
		List<Driver> driverList = m_packageOperation.getDrivers(m_dSet, driversInfo);
		

		// A config path takes precedence over prompt generation, and nothing is sent to the live
		// server unless neither is set.
		if (JavaUtil.hasString(m_configPath)) {
			//it should be a file

			m_packageOperation.installPackagesOnDrivers(driversInfo);
			
			//export to the config file
			exportIDVaultContents();
		
		} else if (m_exportConfig) {
			m_packageOperation.generatePackagePromptsOnDrivers(driversInfo);
		}
		else {
			//save project
			saveProject();
			
			
			//setup server connection
			m_liveOperation.setupDSAccess();
			
			//setup OE for creating server
			m_liveOperation.setupDefaultServerOE(m_vault, m_dSet, m_syncServer);			
			
			//call install packages
			error = m_packageOperation.installPackagesOnDrivers(driversInfo);

			saveProject();
			
			// setupDSAccess is called again here; a null result stops the method before deploying
			// or starting drivers.
			if (error != 0 || m_liveOperation.setupDSAccess() == null) {
				
				if (error != 0) {
					HeadlessLog.error("Error while installing packages");
				} else {
					HeadlessLog.error("Error while establishing connection to IDVault");
				}
				
				return EXIT_ERROR;
			}

			// The deploy result is kept but only checked at the end, so security equivalences are
			// still set and drivers still started when it reports failure.
			boolean errDeploy = m_liveOperation.deployIDVaultContents(m_doNotOverwriteDuringDeploys);
	
			//if the should deploy flag is true
			if (m_shouldDeploySEs) {
				//update security equivalences
				error = m_liveOperation.updateSecurityEquivalences(driverList, m_admin);
			
				if (error != 0) {
					HeadlessLog.error("Error while setting up security equivalences");
				}
			}
			
			// Drivers start against the first server of the driver set, so the set needs at least
			// one server or get(0) throws.
			String serverDN = m_dSet.getServers().get(0).getDirectoryDN();
			
			//start drivers
			m_liveOperation.startDrivers(driverList,serverDN);
			
			// A security-equivalence error code takes precedence; a true deploy result turns an
			// otherwise zero result into EXIT_ERROR.
			if (error == 0 && errDeploy)
				error = EXIT_ERROR;
		}
		}else{
			//create package operation object
			m_packageOperation = new PackageOperation(null, null, null, m_packageDir);

			if (m_packageDir != null) {
				m_packageOperation.addPackages();
			}

			List<PackageBundle> bundles = m_packageOperation.getBasePackages();
			m_packageOperation.printBasePackages(bundles);
		}
		
		return error;
	}
	
	/**
	 * The export is driven by static settings on DeployProjectAction, so both must be set before
	 * exportIdentityVault runs; this method does not reset them afterwards.
	 */
	private void exportIDVaultContents() {
		//works off static variables in DeployProjectAction
		DeployProjectAction.setFileExport(true);
		DeployProjectAction.setFileExportPath(m_configPath);

		//export the identity vault
		DeployTarget target = new DeployTarget(IdmModel.mapItemToType(m_vault), m_vault);
		DeployExporter.exportIdentityVault(null, target);
		
	}

}
