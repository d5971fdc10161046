package com.novell.idm.rcp.commands;

import com.novell.core.util.JavaUtil;
import com.novell.idm.rcp.internal.PackageOperation;
import com.novell.idm.rcp.prompts.InfoProvider;

/**
 * Command to validate package
 * 
 */
public class ValidatePackageCommand extends BasicHeadlessCommand {

	private String m_upgradeProject;

	/**
	 * Reads the project name (-u, else IDM4). execute validates the prompts of the packages on its
	 * vault, driver sets and drivers and returns -1 if any is invalid.
	 */
	public ValidatePackageCommand(InfoProvider ip) { m_upgradeProject = ip.getUpgradeProjectName(); }
	
	@Override 
	public int execute() {
		
		if (getIDMProject(JavaUtil.hasString(m_upgradeProject) ? m_upgradeProject : PROJECT_NAME_CONSTANT, false) != EXIT_OK)
			return EXIT_ERROR;
		getIdentityVaultandDriverSet(null, null, null, null, null);
		return new PackageOperation(m_vault, m_catalog, m_dSet, null).validatePrompts(m_vault);
	}
	
	
}
