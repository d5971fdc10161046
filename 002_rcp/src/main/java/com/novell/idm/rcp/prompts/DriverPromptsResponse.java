/*
 * Reads a UTF-8 prompts-answer file from under the platform install location and groups its
 * answered values by package, then by prompt text. The constructor parses the whole file at once,
 * so later lookups never touch the disk; if the file is missing or unreadable, the map stays empty
 * and every lookup returns null. Lines starting with '#' can open a package section, and each
 * following "name : ...=value" line is added to the most recent section.
 */
package com.novell.idm.rcp.prompts;

import com.novell.core.util.HeadlessLog;
import com.novell.core.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.Platform;

public class DriverPromptsResponse
{
	String m_driverName;
	/**
	 * Keyed by package ID in the order the package headers appear in the file.
	 */
	HashMap<String, PackagePromptsResponse> packagePrompts;
	
	public static final String EOL = "\r\n";
	public static final String EMPTY_STRING="";
	
	public DriverPromptsResponse(String driverName, String promptsFile)
	{
		super();
		m_driverName = driverName;
		packagePrompts = new LinkedHashMap<String, PackagePromptsResponse>();
		createPackagePrompts(promptsFile);
	}
	
	private void createPackagePrompts(String promptsFile)
	{
		// The relative file name is joined to the install location's URL path with the platform
		// separator; an absolute promptsFile is not treated specially.
		File file = new File(Platform.getInstallLocation().getURL().getPath() + File.separator + promptsFile);
		HeadlessLog.info("Searching for properties file -->" + Platform.getInstallLocation().getURL().getPath() + File.separator + promptsFile);
		if (file != null && file.exists() && file.isFile())
		{
			HeadlessLog.info("Got properties file -->" + promptsFile);
			BufferedReader reader = null;
			try
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				String line = EMPTY_STRING;
				PackagePromptsResponse rsp = null; 
				while ((line = reader.readLine()) != null)
				{
					// Split at the first '=' only, so a value that contains '=' stays whole in
					// stringArray[1].
					String stringArray[] = line.split("=", 2);
					// The driver header and other '#' lines are skipped; only a package header, in
					// either of the two spellings and compared case-insensitively, starts a new
					// section.
					if(line.startsWith("#"))
					{
						//create packageprompts
						if (!"# Prompts for Driver ".equalsIgnoreCase(stringArray[0]))
					    {
							//package prompts
							if("# Prompts for Pacakge ".equalsIgnoreCase(stringArray[0]) 
																							|| "# Prompts for Package ".equalsIgnoreCase(stringArray[0]))
							{
								// A repeated package ID replaces the earlier section in the map,
								// and later answers go to the new object.
								rsp = new PackagePromptsResponse(stringArray[1].trim());
								packagePrompts.put(stringArray[1].trim(), rsp);
							}
					    }
					}
					else
					{
						if (stringArray.length ==2)
						{
							// Trace for "GCV Name : srv;String;Host; GCV Prompt : Server
							// host=host1": the name is "srv", the next two ';' fields are skipped
							// (a third is skipped if present), and removing " GCV Prompt : "
							// leaves the prompt "Server host" with the value "host1".
							String gcvString = stringArray[0];
							gcvString = gcvString.replace("GCV Name : ","");
							int i = gcvString.indexOf(";");
							String gcvName = gcvString.substring(0,i);
							gcvString = gcvString.substring(i+1);
							i = gcvString.indexOf(";");
							gcvString = gcvString.substring(i+1);
							i = gcvString.indexOf(";");
							if(i!=-1)
							{
								gcvString = gcvString.substring(i+1);
							}
							String gcvPrompt = gcvString.replace(" GCV Prompt : ","");

							// Blank answers, and answers before the first package header, are
							// dropped, so a prompt with no answered keys never gets an entry.
							if(rsp != null && !stringArray[1].trim().equals("") && !stringArray[1].trim().equals(EOL))
							{
								rsp.addPrompt(gcvPrompt.trim(), gcvName.trim(),stringArray[1].trim());
							}
						}
					}
				}
			}
			catch (IOException ioe)
			{
				Log.error("Could not open properties file", ioe);
			}
			finally
			{
				if (reader != null)
				{
					try
					{
						reader.close();
					}
					catch (IOException ioe)
					{
						Log.error("Could not close properties file", ioe);
					}
				}
			}
		}
	}

	/**
	 * Returns the prompt texts answered for the package, in file order, as the map's key set, or
	 * null for an unknown package ID.
	 */
	public Set<String> getPromptsResponse(String pkgID)
    {
	    PackagePromptsResponse ppr = packagePrompts.get(pkgID);
	    if(ppr!=null)
	    {
	    	return ppr.getAllPromptsResponse();
	    }
	    
	    return null;
    }
	
	/**
	 * Returns that prompt's GCV-name-to-value Properties, or null if the package or the prompt is
	 * unknown.
	 */
	public Properties getPrompts(String pkgID, String promptID)
	{
		PackagePromptsResponse ppr = packagePrompts.get(pkgID);
	    if(ppr!=null)
	    {
	    	return ppr.getPrompts(promptID);
	    }
	    return null;
	}
}
