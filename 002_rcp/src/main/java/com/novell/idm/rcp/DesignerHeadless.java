/*
 * Runs Designer as a headless Equinox application. It reads the command line into an
 * InteractiveInfoProvider, prepares it and sets up headless logging. It then matches the requested
 * command name, ignoring case, to one BasicHeadlessCommand subclass and runs that command's init,
 * execute and cleanup. Unless the provider asks to exit or the command returns EXIT_ERROR, start
 * stores a rebuilt launcher command line in the eclipse.exitdata system property and returns
 * EXIT_RELAUNCH, so the launcher starts again on the current workspace.
 */
package com.novell.idm.rcp;

import com.novell.core.util.HeadlessLog;
import com.novell.core.util.HeadlessLogger;
import com.novell.core.util.JavaUtil;
import com.novell.idm.rcp.commands.BasicHeadlessCommand;
import com.novell.idm.rcp.commands.CreateUAPackage;
import com.novell.idm.rcp.commands.DocGenCommand;
import com.novell.idm.rcp.commands.DriverDeployCommand;
import com.novell.idm.rcp.commands.GetDriverListCommand;
import com.novell.idm.rcp.commands.ImportIDVCommand;
import com.novell.idm.rcp.commands.ValidatePackageCommand;
import com.novell.idm.rcp.prompts.InfoProvider;
import com.novell.idm.rcp.prompts.InteractiveInfoProvider;
import com.novell.idm.util.IdmDSUtil;

import java.io.IOException;

import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class DesignerHeadless implements IApplication 
{
	public static final String METADATA_FOLDER = ".metadata";

	private static final String NEW_LINE = "\n";

	private static Workspace workspace = null;

	/**
	 * Returned by start as the failure code; it is the only result that ends the run without a
	 * relaunch.
	 */
	private static int EXIT_ERROR = -1;

	private String projectName;

	private String projectNameConstant = "IDM4";

    /**
     * System property read by buildCommandLine to recover the launcher's original argument list.
     */
    public static String PROP_COMMANDS = "eclipse.commands";

	/**
	 * The command names below are matched against the provider's command ignoring case, so
	 * DeployDriver also selects the driver deploy command.
	 */
	public static String DEPLOY_DRIVER = "deployDriver";
	
	public static String VALIDATE_PACKAGE = "validatePackage";
	
	public static String LIST_CONTENTS = "listContents";
	
	public static String DOC_GEN = "docGen";
	
	public static String IMPORT_IDV = "importIDV";
	
	public static String CREATE_UA_PACKAGE = "createUAPackage";

	private static String m_treeName;

	public Object start(IApplicationContext context) throws Exception 
	{
		// Static flag on IdmDSUtil, cleared before any command object exists.
		IdmDSUtil.runProvView = false;
		int error = 0;
		String[] args = Platform.getCommandLineArgs();
		InfoProvider ip = new InteractiveInfoProvider();
		try 
		{
			// Option parsing and preparation failures are reported only on standard output,
			// because the headless logger is not yet constructed, and both end the run with
			// EXIT_ERROR.
			ip.getOpt(args);

		} 
		catch (IOException ioe) 
		{
		    System.out.println(ioe.getMessage());
			return EXIT_ERROR;
		}
	    try
	    {
	    	ip.prepare();
	    }
	    catch (IOException ioe)
	    {
	      System.out.println(ioe.getMessage() + " Installation aborted.");
	      return EXIT_ERROR;
	    }

        // Built from the provider's log directory and trace flag; the instance itself is not kept.
        new HeadlessLogger(ip.getLogDir(),ip.isTraceEnabled());
        
		// When the provider reports an exit request, the run ends with EXIT_OK and no relaunch.
		if ( ip.getExitCode() )
		{
			HeadlessLog.info("Exiting");
			return EXIT_OK;
		}

		String command = ip.getCommand();
		BasicHeadlessCommand cmd = null;
		// An empty command skips dispatch and timing; error stays 0 and the run goes on to
		// relaunch.
		if ( JavaUtil.hasString(command) )
		{
			if ( command.equalsIgnoreCase(DEPLOY_DRIVER) )
			{
			    cmd = new DriverDeployCommand(ip);
			}
			else if ( command.equalsIgnoreCase(VALIDATE_PACKAGE) )
			{
			    cmd = new ValidatePackageCommand(ip);
			}
			else if ( command.equalsIgnoreCase(DOC_GEN) )
			{
			    cmd = new DocGenCommand(ip);
			}
			else if ( command.equalsIgnoreCase(LIST_CONTENTS) )
			{
			    cmd = new GetDriverListCommand(ip);
			}
			else if ( command.equalsIgnoreCase(IMPORT_IDV) )
			{
			    cmd = new ImportIDVCommand(ip);
			}
            else if( command.equalsIgnoreCase( CREATE_UA_PACKAGE ) )
            {
                cmd = new CreateUAPackage( ip );
            }
			           			    			        
			else
			{
				// An unrecognized name leaves cmd null and error at 0, so nothing runs but the
				// relaunch still happens.
				HeadlessLog.error("Unknown command");
			}

			long startTime = System.currentTimeMillis();
			if(cmd!=null){
				// init, execute and cleanup run in this order, execute only when init succeeded.
				// The elapsed time below is logged even when no command ran.
				error = cmd.init();
				if (error == EXIT_OK)
					error = cmd.execute();
				cmd.cleanup();
			}
			long endTime = System.currentTimeMillis();
			HeadlessLog.info("Total time to run command " + command + " --> " + (endTime-startTime) + " ms.");
		}
		// Only EXIT_ERROR (-1) returns here; any other result of init or execute, non-zero ones
		// included, falls through to the relaunch.
		if (error == EXIT_ERROR)
				 return error;
		
		// The current instance location, as an external URL string, becomes the -data value of the
		// next launch.
		String data = buildCommandLine(Platform.getInstanceLocation().getURL().toExternalForm());
		System.setProperty("eclipse.exitdata", data);
		
		// EXIT_RELAUNCH tells the Eclipse launcher to restart with the command line stored in
		// eclipse.exitdata.
		return EXIT_RELAUNCH;
	}
		
	public void stop() 
	{
	}

	protected Display createDisplay() 
	{
		return PlatformUI.createDisplay();
	}

	private String getDefaultProjectLocation() 
	{
		Location location = Platform.getInstanceLocation();
		HeadlessLog.info("Default Project location : " + location.getURL().getPath());
		return location.getURL().getPath();
	}
	
	/**
	 * Builds one argument per line: the optional VM path, the raw eclipse.vmargs text, the
	 * relaunch arguments, and last, when VM arguments are set, -vmargs followed by those arguments
	 * again.
	 */
	private String buildCommandLine(String workspace) 
	{
		String vm = System.getProperty("eclipse.vm");
		StringBuffer result = new StringBuffer(512);
		if (JavaUtil.hasString(vm)) 
		{
			result.append(vm);
			result.append(NEW_LINE);
		}
		
		String vmArgs = System.getProperty("eclipse.vmargs");
		if (vmArgs != null) 
		{
			result.append(vmArgs);
		}

		vm = System.getProperty(PROP_COMMANDS);
		if ( vm == null )
		{
			result.append("-data");
			result.append(NEW_LINE);
			result.append(workspace);
			result.append(NEW_LINE);
		}
		else
		{
			// The original list is kept up to its last -data plus one separator, then the new
			// workspace and -command restart -x follow, so anything after the old workspace path
			// is dropped. With the lines -nosplash, -data and /ws, -data starts at index 10, the
			// cut falls at 10 + 6 = 16, and the kept text is the first two lines.
			int cmd_data_pos = vm.lastIndexOf("-data");
			if ( cmd_data_pos != -1 )
			{
				cmd_data_pos += ("-data".length() + 1);
				result.append(vm.substring(0,cmd_data_pos));
				result.append(workspace);
				result.append(NEW_LINE);
				result.append("-command");
				result.append(NEW_LINE);
				result.append("restart");
				result.append(NEW_LINE);
				result.append("-x");
				result.append(NEW_LINE);
			}
			else
			{
				// Without a -data entry the arguments are rebuilt from scratch, naming this class
				// as the application to launch.
				result.append("-nosplash");
				result.append(NEW_LINE);
				result.append("-application");
				result.append(NEW_LINE);
				result.append("com.novell.idm.rcp.DesignerHeadless");
				result.append(NEW_LINE);
				result.append("-data");
				result.append(NEW_LINE);
				result.append(workspace);
				result.append(NEW_LINE);
				result.append("-command");
				result.append(NEW_LINE);
				result.append("restart");
				result.append(NEW_LINE);
				result.append("-x");
				result.append(NEW_LINE);
			}
		}
				
		
		// passed down the relaunch arguments
		
		if (vmArgs != null) 
		{
			result.append("-vmargs");
			result.append(NEW_LINE);
			result.append(vmArgs);
		}
		return result.toString();
	}

}
