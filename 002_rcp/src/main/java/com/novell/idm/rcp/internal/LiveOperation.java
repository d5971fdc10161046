/*
 * Connects to an eDirectory tree with admin credentials and runs deploy, import,
 * security-equivalence and driver-start work against it for an IdentityVault model. setupDSAccess
 * must run first, because it stores the connection in m_dsAccess, which most later methods read
 * without their own login. Deploy walks the item tree depth first, writes extra driver objects
 * through deployDSObjects and records failures per directory DN in m_resultHM. Import builds a
 * filtered list of targets, runs DeployImportAction, saves the project and reduces the status
 * results to 0 or -1, with progress written to HeadlessLog.
 */
package com.novell.idm.rcp.internal;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.ns.NamespaceException;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.core.datatools.access.nds.DSAccess;
import com.novell.core.datatools.access.nds.DSAccessException;
import com.novell.core.datatools.access.nds.DSUtil;
import com.novell.core.defs.StatusResult;
import com.novell.core.util.HeadlessLog;
import com.novell.core.util.JavaUtil;
import com.novell.core.util.Log;
import com.novell.core.util.NLS;
import com.novell.core.util.XmlUtil;
import com.novell.designer.model.CString;
import com.novell.designer.model.impl.CoreModelFactoryImpl;
import com.novell.idm.IdmModel;
import com.novell.idm.deploy.event.DeployEvent;
import com.novell.idm.deploy.event.EventManager;
import com.novell.idm.deploy.internal.DeployFactory;
import com.novell.idm.deploy.internal.DeployImportAction;
import com.novell.idm.deploy.internal.ImportTarget;
import com.novell.idm.deploy.internal.exporter.DeployExporter_SecurityEquals;
import com.novell.idm.deploy.project.ProjectManager;
import com.novell.idm.model.Driver;
import com.novell.idm.model.DriverSet;
import com.novell.idm.model.IdentityVault;
import com.novell.idm.model.Item;
import com.novell.idm.model.Server;
import com.novell.idm.util.UtilMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * LiveOperation performs operations live and directly on eDirectory.
 *
 */
public class LiveOperation 
{
	/*=== BEGIN of eDirectory connect up data members ===*/
	private String m_host;
	private String m_context;
	private String m_admin;
	private String m_password;
	private String m_treeName;
	/*=== END of eDirectory connect up data members ===*/
	
	private DSAccess m_dsAccess; // User has to authenticate with eDirectory.

	/**
	 * Default server entry of the tree, found by setupDefaultServerOE; a failed lookup leaves the
	 * value from an earlier call.
	 */
	private ObjectEntry m_defaultServerOE;
	private IdentityVault m_vault;
	
	/*==== BEGIN of About & Errors ===*/
	private HashMap<String, ArrayList<StatusResult>> m_resultHM = new HashMap<String, ArrayList<StatusResult>>(); // keyed by directory DN
	/**
	 * Receives the results DSUtil.createContainmentStructure reports while deployDSObjects runs;
	 * nothing in this class clears it.
	 */
	private ArrayList<StatusResult> m_resultAL = new ArrayList<StatusResult>();
	/*==== END of About & Errors ===*/
	
	public LiveOperation(IdentityVault mVault, String mHost, String mContext, 
			String mAdmin, String mPassword)
	{
		super();
		
		m_vault = mVault;
		
		m_host = mHost;
		m_context = mContext;
		m_admin = mAdmin;
		m_password = mPassword;
	}
	
	/**
	 * Generate Deploy Events for this item and all of its children.
	 * 
	 * This method checks if additional DirXML-Drivers data has to be deployed and if so then it
	 * obtains the tags and writes them to eDirectory.
	 * 
	 * @param item
	 */
	public void generateDeployEvents(Item item)
	{
	    if (item != null)
		{
			List<Item> children = item.getChildrenItems();
	        
		    if(children != null && children.size() > 0)
			{
		        // Children are handled before their parent, so listeners get deploy events for
		        // descendants before the item that holds them.
		        for(Item child : children)
                {
		            generateDeployEvents(child);
                }
			}
            
		    // Check if Additional Driver Data (DirXML-Drivers) has to be deployed or not.
		    // If there is any then write it to eDirectory.
		    if(item instanceof Driver)
		    {
		        Driver driver = (Driver)item;
		        List<Element> otherChildren = EventManager.getInstance().deployItemContributions(driver, false);
		        if(otherChildren != null)
		        {
				    ObjectEntry driverOE = null;
		        	try
		        	{
		        		// A failed lookup is printed and leaves driverOE null; the extra objects
		        		// are then skipped, but the deploy event below still fires.
		        		driverOE = DSUtil.getOEFromDN(m_dsAccess, driver.getDirectoryDN()); 
		        	}
		        	catch(SPIException spie){ spie.printStackTrace(); };
		        	
		        	if(driverOE != null)
					{
				    	deployDSObjects(driver, driverOE, otherChildren);
					}
		       }
		    }
			
		    // notify listeners of deploy
			EventManager.getInstance().deployEvent(new DeployEvent(item, null));			
		}
	}
	
	public boolean deployIDVaultContents(boolean doNotOverwrite)
	{
		boolean errDeploy = false;
		HeadlessLog.info("Deploy IDVault Contents");
		
		ArrayList<StatusResult> resultAL = new ArrayList<StatusResult>();;

		// The vault deploy appends its problems to resultAL, which the loop below scans for
		// severity.
		m_vault.deploy(true, true, true, doNotOverwrite, resultAL);
		if(resultAL != null && resultAL.size() > 0)
		{
			HeadlessLog.info(" Errors during deploy");
			for(StatusResult result: resultAL)
			{
				// severity 2 = error, 3 = fatal
				if(!errDeploy && (result.getSeverity() == 2 || result.getSeverity() == 3))
				{
					errDeploy = true;
				}
				HeadlessLog.info(result.getSeverityString()+"--->"+result.getMessage());
			}
		}
		
		// Logged whether or not errors were found; the caller learns the outcome only from the
		// returned flag.
		HeadlessLog.info("Deployed Drivers Succesfully");

		HeadlessLog.info("Generating Deploy events");
		// Runs after the model deploy so the extra driver data goes to objects the deploy has just
		// written.
		generateDeployEvents(m_vault);
		HeadlessLog.info("Generating Deploy events .... done");

		HeadlessLog.info("Deploy IDVault Contents... done");
		
		// True only when at least one result had severity 2 or 3; a run that reports only warnings
		// returns false.
		return errDeploy;
	}
	
	/**
	 * Writes a driver's contributed ds-object elements beneath driverOE, using the driver's own
	 * DSAccess rather than m_dsAccess, and recurses into provisioning elements to reach the
	 * ds-object elements inside them.
	 */
	private void deployDSObjects(Driver driver, ObjectEntry driverOE, List<Element> dsObjectElements)
	{
		DSAccess dsAccess = null;
		Exception exception = null;
		try{
			dsAccess = IdmModel.getItemDSAccess(driver);
		} catch (Exception e)
		{
			StatusResult result = IdmModel.getItemDSAccessError(driver, e);
			
			// We haven't shown this result on a notice so let's show it once.
			ArrayList<StatusResult> resultAL = m_resultHM.get(driver.getDirectoryDN());
			// Only the first access failure is stored for a DN. When an entry already exists,
			// control goes on to the null check below, which adds nothing more and returns.
			if(resultAL == null)
			{
				resultAL = new ArrayList<StatusResult>();
				resultAL.add(result);
				m_resultHM.put(driver.getDirectoryDN(), resultAL);
				return;
			}
		}
				
		if(dsAccess == null)
		{
			String errorMsg = NLS.bind(UtilMessages.Deploy_Err_No_DSAccess, driver.getDirectoryDN());
			// exception is never assigned, so this result carries no cause.
			StatusResult statusResult = new StatusResult(driver.getDirectoryDN(), 2, errorMsg, exception);
			ArrayList<StatusResult> resultAL = m_resultHM.get(driver.getDirectoryDN());
			if(resultAL == null)
			{
				resultAL = new ArrayList<StatusResult>();
				resultAL.add(statusResult);
				// Finished for this driver.
				m_resultHM.put(driver.getDirectoryDN(), resultAL);
			}
			return;
		}
		
		Iterator<Element> iter = dsObjectElements.iterator();
		while(iter.hasNext())
		{
			Element dsElement = iter.next();
			String nodeName = dsElement.getNodeName();
			// Both attributes are read for every element but are used only in the error message.
			String className = XmlUtil.getAttributeValue(dsElement, "ds-object-class");
			String objectName = XmlUtil.getAttributeValue(dsElement, "ds-object-name");
			if("ds-object".equalsIgnoreCase(nodeName))
			{
				try{
					DSUtil.createContainmentStructure(dsAccess.getNDSNamespace(), dsElement, null, driverOE, m_resultAL);
				} catch (Exception e)
				{
					String errorMsg = NLS.bind(UtilMessages.Deploy_Err_CantCreateObject, new String[]{className,objectName});
					StatusResult statusResult = new StatusResult(driver.getDirectoryDN(), 2, errorMsg, e);
					// Example: if driver DN D has no entry but its driver set's DN S does, the
					// error is appended to the list under S; if neither exists, a new list is
					// stored under D.
					ArrayList<StatusResult> resultAL = m_resultHM.get(driver.getDirectoryDN());
					if(resultAL == null)
					{
						// See if results have already been recorded for the driverset of this driver.
						resultAL = m_resultHM.get(driver.getDriverSet().getDirectoryDN());
					}
					if(resultAL == null)
					{
						resultAL = new ArrayList<StatusResult>();
						resultAL.add(statusResult);
						m_resultHM.put(driver.getDirectoryDN(), resultAL);
					}
					else
					{
						resultAL.add(statusResult);
					}
				}
			}
			else if("provisioning".equalsIgnoreCase(nodeName))
			{
				// Other node names are ignored, and only the ds-object children of a provisioning
				// element are sent back through this method.
				Node[] dsObjectNodes = XmlUtil.getAllChildrenOfType(dsElement, "ds-object");
				if(dsObjectNodes != null && dsObjectNodes.length > 0)
				{
					ArrayList<Element> childElements = new ArrayList<Element>();
					for(int i=0;i<dsObjectNodes.length;i++)
					{
						childElements.add((Element)dsObjectNodes[i]);
					}
					deployDSObjects(driver, driverOE, childElements);
				}
			}
		}
	}
	
	/**
	 * Authenticates to a network tree with an admin & password.
	 * 
	 * Sets m_treeName to the tree name passed in, if authenticated.
	 * 
	 * @param network, tree to authenticate to
	 * @param admin, admin dn
	 * @param password, admin password
	 * @return DSAccess, null if failed
	 */
	private DSAccess authenticateToTree(String network, String admin, String password)
	{
		DSAccess access = null;
		String msg = null;
		
		try 
		{
			// Each of the three exception types is logged and leaves access null, so the caller
			// sees null rather than an exception.
			access = DSAccess.buildDSAccess(network, admin, password);
		} catch(SPIException e)
		{
			msg = "SPIException in DesignerHeadless"+e.getErrorCode();
			Log.error(msg);
			HeadlessLog.info(msg);
		}
		catch(IllegalArgumentException e)
		{
			msg = "IllegalArgumentException in DesignerHeadless";
			Log.error(msg);
			HeadlessLog.info(msg);
		}
		catch(DSAccessException e)
		{
			msg = "DSAccessException in DesignerHeadless  "+e.getDetails();
			Log.error(msg);
			HeadlessLog.info(msg);
		}
		if(access != null)
		{
			// The tree name is recorded only after a successful login.
			m_treeName = network;
			return access;
		}
		else
		{
			return null;
		}
	}
	
	public DSAccess setupDSAccess()
	{
		DSAccess tmp = null;
		
		// If the host, admin or password is null, no login is tried and m_dsAccess is set to null,
		// replacing any earlier connection.
		if(m_host != null && m_admin != null && m_password != null)
		{
			tmp = authenticateToTree(m_host, m_admin, m_password);
		}
		m_dsAccess = tmp;
		return tmp;
	}
	
	/**
	 * Makes the vault's first server match the tree's default server, or creates one in dSet when
	 * the vault has none. Without a connection it creates a server named "server" in context
	 * "context". With syncServer set and a server DN available, it also copies the driver set's
	 * other servers into the model.
	 */
	public void setupDefaultServerOE(IdentityVault vault, DriverSet dSet, boolean syncServer)
	{
		String serverDN = null;
		Server defaultServer = null;
		
		if(m_dsAccess != null)
		{
			try
			{
				m_defaultServerOE = DSUtil.getDefaultServerOE(m_dsAccess);
			}
			catch(SPIException spie){};
			
			if(m_defaultServerOE != null)
			{
				EList<Server> servers = vault.getServers();
				if(servers.size() == 0)
				{
					defaultServer =  DeployFactory.createServer(dSet, m_defaultServerOE.getName(), DSUtil.getContext(m_defaultServerOE));
				}
				else 
				{
					defaultServer = servers.get(0);
					defaultServer.setName(m_defaultServerOE.getName());
					// Here the context is built from the parent entry's DN, while the new-server
					// branch above uses DSUtil.getContext.
					defaultServer.setContext(DSUtil.getDNFromOE(m_defaultServerOE.getParent()));
				}
			}
		}
		else
		{
			defaultServer = DeployFactory.createServer(dSet, "server", "context"); 
		}

		// serverDN stays null when a connection exists but no default server entry was found,
		// which skips the sync below.
		serverDN = defaultServer != null ? defaultServer.getDirectoryDN() : null;	

		if(syncServer && JavaUtil.hasString(serverDN))
		{
			setupDSetServers(dSet, serverDN);
		}
	}
	
	/**
	 * Reads the DirXML-ServerList attribute of the driver set's directory object and creates a
	 * model server in dSet for every listed server except serverDN. Example: list [A, B] with
	 * serverDN "a" creates only B, because the comparison ignores case.
	 */
	private void setupDSetServers(DriverSet dSet, String serverDN)
	{
		ObjectEntry driverSetOE = null;
		List<String> currentServerDNs = null;
		try
		{
			driverSetOE = DSUtil.getOEFromDN(m_dsAccess, dSet.getDirectoryDN());
		}
		catch(SPIException spie)
		{
			spie.printStackTrace();
		}
		
		if(driverSetOE != null)
		{
			try
			{
				currentServerDNs = DSUtil.getServerListFromDSetNSO(DSUtil.getNSOFromOE_ReadAttributes(driverSetOE, "DirXML-ServerList"));
			}
			catch(SPIException spie)
			{
				spie.printStackTrace();
			} 
			catch(NamespaceException nse)
			{
				nse.printStackTrace();
			}
		}
		if(currentServerDNs != null && currentServerDNs.size() > 0)
		{
			for(String currentServerDN:currentServerDNs)
			{
				if(serverDN.equalsIgnoreCase(currentServerDN))
				{
					continue;
				}
				ObjectEntry serverOE = null;
				try
				{
					serverOE = DSUtil.getOEFromDN(m_dsAccess, currentServerDN);
				}
				catch(SPIException spie)
				{
					spie.printStackTrace();
				}
				if(serverOE != null)
				{
					DeployFactory.createServer(dSet, serverOE.getName(), DSUtil.getContext(serverOE));
				}
			}
		}
	}
	
	/**
	 * 
	 * @param driverList
	 * @param admin
	 * @return
	 * 		0 no errors
	 * 		-1 update security equivalences had errors.
	 */
	public int updateSecurityEquivalences(List<Driver> driverList, String admin)
	{
		int error = 0;
		
		if(driverList != null && driverList.size() > 0)
		{
			for(Driver driver : driverList)
			{
				ObjectEntry driverOE = null;
				try
				{
					// Without a connection every driver is skipped and the method returns 0.
					if(m_dsAccess == null)
					{
						continue;
					}
					driverOE = DSUtil.getOEFromDN(m_dsAccess, driver.getDirectoryDN());
				}
				catch(Exception e)
				{
					error = -1;
					continue;
				}
				if(driverOE != null)
				{
					// The admin is appended to the driver's model list itself, so the model keeps
					// the new entry and the full list is written to the directory.
					EList<CString> cseAL = driver.getSecurityEquivalences();
					CString secEq = CoreModelFactoryImpl.eINSTANCE.createCString();
					secEq.setValue(admin);
					cseAL.add(secEq);
					if(DeployExporter_SecurityEquals.updateDriverSEs(m_dsAccess, driverOE, cseAL, true) != 0)
					{
						error = -1;
					}
				}
			}
		}
		return error;
	}
	
	public void startDrivers(List<Driver> driverList, String serverDN)
	{
		HeadlessLog.info("Starting Drivers...");
		int startDriver = 0;
		for(Driver driver : driverList)
		{
			// m_dsAccess must be set before this is called, because its root entry is read for
			// each driver.
			ObjectEntry rootOE = m_dsAccess.getRootOE();
			
			try
			{
				startDriver = DSUtil.startDriver(driver.getDirectoryDN(), serverDN, rootOE.getName(), rootOE, m_dsAccess.getNDSNamespace());
			}
			catch(SPIException se)
			{
				HeadlessLog.info("Starting driver "+driver.getName()+" failed:"+se.getMessage());
			}
			// Any value from DSUtil.startDriver other than 1 is logged as a failure.
			if(startDriver != 1)
			{
				HeadlessLog.info("Starting driver "+driver.getName()+" failed.");
			}
		}
		HeadlessLog.info("Starting Drivers... done");
	}
	
	/**
	 * Import from Identity Vault.
	 * @param containerItem - container item, the identity vault
	 * @param baseItem - item whose directory object is the base of the import
	 * @param importItems - names of the children to import or skip
	 * @param doImport - true to import the named children, false to skip them
	 * @return 0 no errors, -1 errors
	 */
	public int importFromEdirectory(Item containerItem, Item baseItem, List<String> importItems, boolean doImport)
	{
		int error = 0;
		ObjectEntry baseOE = null;

		HeadlessLog.info("Importing drivers from Identity Vault");
		
		try
		{
			// A failed lookup marks the result as an error but does not stop the import;
			// getImportTargets then receives a null base entry.
			baseOE = DSUtil.getOEFromDN(m_dsAccess, baseItem.getDirectoryDN());
		}
		catch(SPIException spie)
		{
			spie.printStackTrace();
			error = -1;
		}
		
		ArrayList<ImportTarget> importTargets = getImportTargets(baseOE, importItems, doImport);

		DeployImportAction dia = new DeployImportAction();
		dia.initImportAction();
		// containerItem must be an IdentityVault or this cast throws.
		dia.runWithInfo((IdentityVault)containerItem, importTargets, true, true);

		// Save project.
		ProjectManager.getManager().saveProject(new NullProgressMonitor());
		
		// Get result
		HashMap<String, ArrayList<StatusResult>> resultHM = dia.getItemizedStatusResults();
		ArrayList<StatusResult> resultAL = dia.getStatusResults();
		// Errors from the import action turn the result into -1 even when the base lookup
		// succeeded.
		if(printItemizedStatusResults(resultHM, resultAL) != 0)
		{
			error = -1;
		}
		if(error == 0)
		{
			HeadlessLog.info("Imported drivers from Identity Vault");
		}
		else
		{
			HeadlessLog.error("Import from IDV failed with errors");
		}
		return error;
	}
	
	/**
	 * 
	 * @param resultHM
	 * @param resultAL
	 * @return
	 * 		error:
	 * 		0 no errors
	 * 		-1 errors.
	 *  
	 */
	private int printItemizedStatusResults(HashMap<String, ArrayList<StatusResult>> resultHM, ArrayList<StatusResult> resultAL)
	{
        int error = 0;
		boolean isSevereError = false;
		if(resultHM != null && resultHM.size() > 0)
		{
			Set<String> keySet = resultHM.keySet();
			for(String key : keySet)
			{
				ArrayList<StatusResult> statusResults = resultHM.get(key);
				if(statusResults != null && statusResults.size() > 0)
				{
					isSevereError = printStatusResults(key, statusResults);
					if(isSevereError && error == 0)
					{
						error = -1;
					}
				}
			}
		}
		if(resultAL != null && resultAL.size() > 0)
		{
			isSevereError = printStatusResults(null, resultAL);
			if(isSevereError && error == 0)
			{
				error = -1;
			}
		}
        return error;
	}
	
	/**
	 * 
	 * @param key
	 * @param statusResults
	 * @return
	 * 		true - severe error
	 * 		false - no severe error
	 */
	protected boolean printStatusResults(String key, ArrayList<StatusResult> statusResults)
	{
		String objectDN = "";
		boolean isSevereError = false;
		// With a null or empty key the prefix stays empty, so lines read "Import IDV:  Message:
		// ...".
		if(JavaUtil.hasString(key))
		{
			objectDN = "Object DN: "+key;
		}
		for(Iterator iterator = statusResults.iterator(); iterator.hasNext();)
		{
			StatusResult sr = (StatusResult)iterator.next();
			switch(sr.getSeverity())
			{
				case 0: // Real success
					HeadlessLog.info("Import IDV: "+objectDN+" Message: "+sr.getMessage());
					break;
				case 1: // Warning
					HeadlessLog.warning("Import IDV: "+objectDN+" Message: "+sr.getMessage());
					break;
				case 2: // Error
					
					HeadlessLog.error("Import IDV: "+objectDN+" Message: "+sr.getMessage());
					if(!isSevereError)
					{
						isSevereError = true;
					}
					
					if(sr.getThrowable() != null)
					{
						HeadlessLog.error(sr.getThrowable().getMessage());
					}
					else
					{
						HeadlessLog.error("No Exceptions");
					}
					break;
				case 3: // Fatal
					HeadlessLog.error("Import IDV: "+objectDN+" Message: "+sr.getMessage());
					if(!isSevereError)
					{
						isSevereError = true;
					}
					if(sr.getThrowable() != null)
					{
						HeadlessLog.error(sr.getThrowable().getMessage());
					}
					else
					{
						HeadlessLog.error("No exceptions");
					}
					break;
			}
		}
		return isSevereError;
	}
	
	/**
	 * The lookup uses m_dsAccess, while the returned target wraps the dsAccess argument. Returns
	 * null when the entry cannot be found.
	 */
	private ImportTarget getNotfTarget(DSAccess dsAccess)
	{
		ObjectEntry notfOE = null;
		ImportTarget importTarget = null;
		
		// Notification collection in the Security container.
		try
		{
			notfOE = DSUtil.getOEFromDN(m_dsAccess, "Default Notification Collection.Security");
		}
		catch(SPIException spie)
		{
			spie.printStackTrace();
		}

		if(notfOE != null)
		{
			importTarget = new ImportTarget(notfOE, dsAccess);
		}
		return importTarget;
	}
	
	/**
	 * Always starts with the base entry as a target with children, then the schema target, then
	 * the notification collection when it exists. The base entry's children are then filtered
	 * against importItems.
	 */
	private ArrayList<ImportTarget> getImportTargets(ObjectEntry baseOE, List<String> importItems, boolean doImport)
	{
		ArrayList<ImportTarget> importTargets = new ArrayList<ImportTarget>();
		
		boolean importNothing = false;
		
		ImportTarget driverSetImport = new ImportTarget(baseOE, m_dsAccess, true);
		importTargets.add(driverSetImport);
		
		// Add other allowed targets: Schema... 
		importTargets.add(new ImportTarget("[Schema]", m_dsAccess));
		
		if(getNotfTarget(m_dsAccess) != null)
		{
			importTargets.add(getNotfTarget(m_dsAccess));
		}
		
		// A null or empty list with doImport true keeps every child. With doImport false it sets
		// importNothing so that every child is dropped.
		if(importItems == null || importItems.size()==0)
		{
			if(doImport)
			{
				return importTargets;
			}
			else
			{
				importNothing = true;
			}
		}
		
		ArrayList<ImportTarget> dSetChildren = driverSetImport.getChildTargetAL();
		ArrayList<ImportTarget> deleteChildren = new ArrayList<ImportTarget>();
		if(dSetChildren != null && dSetChildren.size() > 0)
		{
			for(int i=0; i<dSetChildren.size(); i++)
			{
				ImportTarget dSetChild = dSetChildren.get(i);
				if(dSetChild.getOE() != null)
				{
					// importNothing is checked first, which keeps contains from running on a null
					// list. Example with importItems [A] and children A and B: doImport true drops
					// B, and doImport false drops A.
					if(importNothing || 
						(!importItems.contains(dSetChild.getOE().getName()) && doImport) ||
						(importItems.contains(dSetChild.getOE().getName()) && !doImport))
					{
						deleteChildren.add(dSetChild);
					}
				}
			}
			if(deleteChildren.size() > 0)
			{
				// Only the base entry's children are removed; the schema and notification targets
				// stay, so even an "import nothing" run still includes them.
				dSetChildren.removeAll(deleteChildren);
			}
		}
		return importTargets;
	}
}
