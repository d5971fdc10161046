/*
 * Defines the settings a headless run reads. An implementation first parses argv through getOpt,
 * then checks the result through prepare, and then answers the getters for connection details,
 * file paths and run flags. Help is printed through displayHelp.
 */
package com.novell.idm.rcp.prompts;

import java.io.File;
import java.io.IOException;

public interface InfoProvider
{

	File getInstallRoot();

	String getURL();

	int getPort();

	String getAdminPass();

	void prepare() throws IOException;

	void getOpt(String[] argv) throws IOException;

	File getLogDir();

	boolean isSilent();

	void displayHelp();

	String getConfigFile();

	String getOptionsFile();

	boolean isGeneratePrompts();

	String getHost();

	String getAdmin();

	String getDriverContext();

	boolean shouldOverWrite();
	
	boolean isSecure();

	boolean isTraceEnabled();

	String getPackageDir();

	String getDriverOptions();
	
	boolean getExitCode();

	String getCommand();
	
	boolean printDriverList();
	
	boolean printPackagesList();
	
	boolean deploySEs();

	boolean isSyncServer();

	String getUpgradeProjectName();
	
	boolean isMandatoryOnly();

	boolean shouldOverwriteDuringDeploy();
}
