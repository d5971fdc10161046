package com.novell.idm.rcp.commands;

import com.novell.core.util.HeadlessLog;
import com.novell.core.util.JavaUtil;
import com.novell.idm.rcp.internal.LiveOperation;
import com.novell.idm.rcp.internal.PackageOperation;
import com.novell.idm.rcp.prompts.InfoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * 
 * Command to import the drivers from IDVault
 * 
 */

public class ImportIDVCommand extends BasicHeadlessCommand {
	
	private LiveOperation m_liveOperation;
	private PackageOperation m_packageOperation;
	
	private String m_admin;
	private String m_context;
	private String m_host;
	
	private String m_driverSetName;
	private boolean m_shouldOverwrite;
	
	private String m_packageDir;

	private String m_password;

	private String m_driverOptions;
		
	private boolean m_doImport;
	private String m_upgradeLocation;
	
	public ImportIDVCommand(InfoProvider ip) {
		m_packageDir = ip.getPackageDir();
		m_admin = ip.getAdmin();
		m_host = ip.getHost();
		m_context = ip.getDriverContext();
		m_password = ip.getAdminPass();
		m_driverOptions = ip.getDriverOptions();
		m_shouldOverwrite = ip.shouldOverWrite();				
		// The import flag is read from the deploySEs setting.
		m_doImport = ip.deploySEs();
		m_upgradeLocation = ip.getUpgradeProjectName();
		
		
	}

	@Override
	public int init() {
		int error = super.init();
		
		if (error == 0) {
			
			// Same split as the deploy command. An empty or null context keeps the default driver
			// set name and the context unchanged.
			if ((m_context == null || m_context.isEmpty()) == false) {
				//assume context contains driver set details
				
				//need to determine driver set name
				int pos = this.getDriverSetNamePos(m_context);
				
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

    	//create the IDM project
    	if (JavaUtil.hasString(m_upgradeLocation)) {
    		//get the project from this location
			error = getIDMProject(m_upgradeLocation, m_shouldOverwrite);
		} else {
			error = getIDMProject(PROJECT_NAME_CONSTANT, m_shouldOverwrite, true);
		}
		if (error != 0) {
			return error;
		}
    	
    	//get vault and driver set information from the project
		getIdentityVaultandDriverSet(m_host, m_context, m_admin, m_password, m_driverSetName);
		
		//create a live operation object
		m_liveOperation = new LiveOperation(m_vault, m_host, m_context,	m_admin,	m_password);

		//create a package operation object
		m_packageOperation = new PackageOperation(m_vault, 	m_catalog,	m_dSet,	m_packageDir);

		//adding packages to the project
		if (m_packageDir != null) {
			m_packageOperation.addPackages();
		}

		//build the import list from the driver options
		List<String> importItems = null;
		
		// Null or empty options leave importItems null.
		if (JavaUtil.hasString(m_driverOptions))
			importItems = this.getImportItems(m_driverOptions);
		
		if (error == 0) {
			//setup DS access
			if (m_liveOperation.setupDSAccess() != null) {
				//import drivers from the live directory
				error = m_liveOperation.importFromEdirectory(m_vault, m_dSet, importItems, m_doImport);
			} else {
				HeadlessLog.error("Error while establishing connection to IDVault");
				error = EXIT_ERROR;
			}
		}
		
		
    	return error;
    }
    
    private List<String> getImportItems(String mDriverOptions) {
		
    	List<String> importItems = new ArrayList<String>();
    	
    	//assuming semicolon delimited options
    	//just add to the list
    	StringTokenizer strtok = new StringTokenizer (mDriverOptions,";");
		
		while(strtok.hasMoreTokens()) 
			importItems.add(strtok.nextToken());
		
		return importItems;
		
	}

}
