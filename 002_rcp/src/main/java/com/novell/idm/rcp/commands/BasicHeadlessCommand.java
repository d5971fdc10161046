package com.novell.idm.rcp.commands;

import com.novell.core.util.HeadlessLog;
import com.novell.core.util.JavaUtil;
import com.novell.core.util.Log;
import com.novell.idm.deploy.project.ProjectManager;
import com.novell.idm.model.Domain;
import com.novell.idm.model.DriverSet;
import com.novell.idm.model.IdentityVault;
import com.novell.idm.model.IdmCatalog;
import com.novell.idm.model.Item;
import com.novell.idm.project.ProjectItem;

import java.util.Iterator;

import org.eclipse.core.internal.resources.PlatformURLResourceConnection;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.ui.actions.WorkspaceModifyOperation;

/**
 * Base for headless commands: init opens the workspace, execute does nothing and returns 0,
 * cleanup saves the project. Subclasses fill the m_ fields through getIDMProject and
 * getIdentityVaultandDriverSet.
 */
public class BasicHeadlessCommand implements HeadlessCommand {

	// constants
	protected static String PROJECT_NAME_CONSTANT = "IDM4";

	/**
	 * Codes returned by init: -1 on failure, 0 on success.
	 */
	protected int EXIT_ERROR = -1;
	protected int EXIT_OK = 0;

	protected ProjectItem m_projectItem;
	protected Domain m_domain;
	protected IdentityVault m_vault;
	protected DriverSet m_dSet;
	protected IdmCatalog m_catalog;

	protected Workspace workspace;

	@Override
	public int execute() {
		return 0;
	}

	/**
	 * The resource URL handler is started on the workspace root location before the workspace is
	 * opened; an exception or a non-OK status both give EXIT_ERROR.
	 */
	@Override
	public int init() {
		// init_basic: the platform's workspace (a second Workspace object would take over its project preferences)
		workspace = (Workspace) ResourcesPlugin.getWorkspace();

		// Initialize Platform
		PlatformURLResourceConnection.startup(workspace.getRoot().getLocation());

		// open Workspace
		IStatus result = null;
		try {
			result = workspace.isOpen() ? Status.OK_STATUS : workspace.open(null);
		} catch (CoreException e) {
			HeadlessLog.error("Error while opening the workspace!!");
			return EXIT_ERROR;
		}

		// check to see if open was ok
		if (!result.isOK()) {
			HeadlessLog.info("couldn't open the workspace");
			return EXIT_ERROR;
		} else {
			return EXIT_OK;
		}
	}

	protected void saveProject() {
		IProgressMonitor progressMonitor = new NullProgressMonitor();
		ProjectManager.getManager().saveProject(progressMonitor);
	}

	@Override
	public int cleanup() {
		saveProject();

		return 0;
	}

	/**
	 * A missing project is left alone; errors are logged and printed, never rethrown, so callers
	 * go on either way.
	 */
	protected void deleteProject(String _projectName) {
		final String projectName = _projectName;

		// 1. get progress monitor
		IProgressMonitor progressMonitor = new NullProgressMonitor();

		// 2. delete the project
		WorkspaceModifyOperation deleteOperation = new WorkspaceModifyOperation() {

			@Override
			protected void execute(IProgressMonitor progressMonitor) {
				if (ProjectManager.getManager().doesProjectExists(projectName)) {
					ProjectManager.getManager().deleteProject(projectName, true,
							progressMonitor);
				}
			}
		};

		// 3. execute delete operation
		try {
			deleteOperation.run(progressMonitor);
		} catch (Exception e) {
			Log.error("Error deleting project", e);
			HeadlessLog.error("Error deleting project" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Create/Open IDM project with given proj name and location
	 * 
	 * @param _projectName
	 * @param shouldOverwrite
	 * @return EXIT_ERROR if the project could not be created or opened, else EXIT_OK
	 */
	protected int getIDMProject(String _projectName, boolean shouldOverwrite) {

		return getIDMProject(_projectName, shouldOverwrite, false);
	}

	/**
	 * Overwrite deletes the old project first; incrementProjectName applies only without
	 * overwrite. Example: IDM4 and IDM4_1 exist, so IDM4_2 is used.
	 */
	protected int getIDMProject(String _projectName, boolean shouldOverwrite,
			boolean incrementProjectName) {
		String projectName = _projectName;

		IProgressMonitor progressMonitor = new NullProgressMonitor();

		// invoke delete project
		// or find a project name that is not yet used
		if (shouldOverwrite) {
			deleteProject(projectName);
		} else if (incrementProjectName) {

			String newProjectName = projectName;
			IProject project = workspace.getRoot().getProject(newProjectName);

			int counter = 1;
			// Existence here is checked on the workspace root, while the create-or-open choice
			// below asks the ProjectManager.
			while (project.exists()) {

				newProjectName = projectName + "_" + counter;
				project = workspace.getRoot().getProject(newProjectName);
				counter++;
			}

			projectName = newProjectName;
		}

		// Final copy so the anonymous operations can capture the chosen name.
		final String projName = projectName;
		// check to see if a project with given name exists ?
		if (!ProjectManager.getManager().doesProjectExists(projName))
		{
			// Create project
			WorkspaceModifyOperation createOperation = new WorkspaceModifyOperation()
			{
				@Override protected void execute(IProgressMonitor progressMonitor)
				{
					m_projectItem =
							ProjectManager.getManager().addProjectv2(progressMonitor,
														  projName,
														  getDefaultProjectLocation());

				}
			};

			try
			{
				createOperation.run(progressMonitor);
			}
			catch (Exception e)
			{
				Log.error("Error creating project", e);
				HeadlessLog.error("Error creating project" + e);
				e.printStackTrace();
				return EXIT_ERROR;
			}
		}
		else
		{
			// An existing project is opened by building a fresh ProjectItem at the default
			// location and initialising it.
			WorkspaceModifyOperation createOperation = new WorkspaceModifyOperation()
			{
				@Override protected void execute(IProgressMonitor progressMonitor)
				{
					m_projectItem = new ProjectItem(getDefaultProjectLocation(), projName);
					ProjectManager.getManager().initProjectV2(m_projectItem, progressMonitor);

				}
			};
			try
			{
				createOperation.run(progressMonitor);
			}
			catch (Exception e)
			{
				Log.error("Error opening existing project", e);
				HeadlessLog.error("Error opening existing project" + e);
				e.printStackTrace();
				return EXIT_ERROR;
			}
		}
		// Reached only when creation or opening succeeded above.
		HeadlessLog.info("Created IDM Project Named:" + projectName);
		return EXIT_OK;

	}

	protected void getIdentityVaultandDriverSet(String host, String context, String admin, String password, String dSetName) {
		// host, context
		getIdentityVaultandDriverSet(host, context, admin, password, dSetName, false);
	}

	/**
	 * Empty host or context selects the first vault or driver set found; empty admin, password or
	 * host keep the vault's current values.
	 */
	protected void getIdentityVaultandDriverSet(String host, String context,
			String admin, String password, String dSetName, boolean turnOffLogging) {

		HeadlessLog.info("Creating IDVault and DriverSet");

		// 1. get the domain object
		m_domain = ProjectManager.getManager().getDomain();

		// 2.1. get the IDV
		m_vault = getIdentityVault(m_domain, host);

		// 2.2 DriverSet
		m_dSet = getDriverSet(m_vault, context, dSetName, turnOffLogging);
		
		// 2.3 set up the context of the DriverSet
		if(JavaUtil.hasString(context)){
			m_dSet.setContext(context);
		}
		
		//2.4 set up the username and password for the identity vault
		if(JavaUtil.hasString(admin)){
			m_vault.setUserName(admin);
		}
		
		if(JavaUtil.hasString(password)){
			m_vault.setPassword(password);
		}
		
		if(JavaUtil.hasString(host)){
			m_vault.setHost(host);
		}

		// 3. get the catalog
		m_catalog = ProjectManager.getManager().getCatalog();

		HeadlessLog.info("Created IdentityVault and DriverSet");
	}

	private String getDefaultProjectLocation(){

		Location instanceLoc = Platform.getInstanceLocation();
		HeadlessLog.info("Default Project location : " + instanceLoc.getURL().getPath());
		return instanceLoc.getURL().getPath();
	}

	/**
	 * Return identity vault
	 * 
	 * @param mDomain
	 * @param mHost
	 * @return
	 */
	private IdentityVault getIdentityVault(Domain mDomain, String mHost){

		// Host is compared ignoring case; with no host, the first vault in domain order is taken;
		// if none matches, a default vault is created.
		IdentityVault vault = null;
		boolean returnAnyIDV = false;

		// in case, the host is not provided, return any idv
		if (!JavaUtil.hasString(mHost)) {
			returnAnyIDV = true;
		}

		// find the IDV with given host name
		if (mDomain != null 
				&& mDomain.getDomainItems() != null 
				&& mDomain.getDomainItems().size() > 0) {

			for (Iterator iterator = mDomain.getDomainItems().iterator(); iterator
					.hasNext();) {

				Item dChild = (Item) iterator.next();
				if (dChild instanceof IdentityVault) {
					// Short-circuit keeps a null mHost from being dereferenced when any vault is
					// accepted.
					if (returnAnyIDV
							|| mHost
							.equalsIgnoreCase(((IdentityVault) dChild).getHost())) {
						vault = (IdentityVault) dChild;
						break;
					}
				}
			}
		}
		// create a default idv
		if (vault == null) {
			vault = ProjectManager.getManager()
					.createDefaultIdentityVault(null, null, null, false, null);
		}

		return vault;
	}

	/**
	 * Return DriverSet
	 * 
	 * @param mVault
	 * @param mContext
	 */
	private DriverSet getDriverSet(IdentityVault mVault, String mContext,
			String dSetName, boolean turnOffLogging) {

		boolean returnAnyDSet = false;
		DriverSet dSet = null;

		// in case, the context is not provided, return any driver set
		if (!JavaUtil.hasString(mContext)) {
			returnAnyDSet = true;
		}

		// find the driver set with given context
		if (mVault != null 
				&& mVault.getDriverSets() != null 
				&& mVault.getDriverSets().size() > 0 ) {

			for (Iterator iterator = mVault.getDriverSets().iterator(); iterator
					.hasNext();) {
				Item iChild = (Item) iterator.next();
				if (iChild instanceof DriverSet) {
					if (returnAnyDSet
							|| mContext
							.equalsIgnoreCase(((DriverSet) iChild)
									.getContext())) {
						dSet = (DriverSet) iChild;
						break;
					}
				}
			}
		}
		// create a default driver set
		if (dSet == null) {
			// Uses the field m_vault; getIdentityVaultandDriverSet assigns it just before this
			// call, so it is the same vault as mVault there.
			dSet = ProjectManager.getManager()
					.createDefaultDriverSet(dSetName, m_vault);
		}

		// disable logging on the driver set when requested
		if (turnOffLogging) {
			// A log limit of 0 is what "turn off logging" means here.
			dSet.setLogLimit(0);
		}

		return dSet;
	}
	
	/**
	 * Returns the position just after the first dot(.) that is not preceded
	 * by an odd number of backslashes(\). If there is no such dot, or the
	 * input string has fewer than three characters, the length of the input
	 * string is returned, so that a sub-string starting there is empty.
	 * 
	 * @param inputString
	 * @return
	 */
	protected int getDriverSetNamePos(String inputString) {

		// counter holds the number of backslashes directly before the current character; an even
		// count means the dot is not escaped. Example: "a\.b.c" skips the dot at 2 and returns 5,
		// "a\\.b" returns 4.
		int counter = 0;
		char[] charArray = inputString.toCharArray();

		// Inputs shorter than three characters are never scanned, e.g. "a." returns 2.
		if (charArray.length >= 3) {
			for (int i = 0; i < charArray.length; i++) {

				if (charArray[i] == '.' && counter%2 == 0) {
					return (i + 1);
				} else if (charArray[i] == '\\'){
					counter++;
				}else{
					counter = 0;
				}
			}
		}

		return charArray.length;
	}

}
