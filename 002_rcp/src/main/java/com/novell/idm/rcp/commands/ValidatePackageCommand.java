package com.novell.idm.rcp.commands;

import com.novell.idm.rcp.prompts.InfoProvider;

/**
 * Command to validate package
 * 
 */
public class ValidatePackageCommand extends BasicHeadlessCommand {

	/**
	 * The provider is not read. execute returns 0 on every call.
	 */
	public ValidatePackageCommand(InfoProvider ip) { }
	
	@Override 
	public int execute() {
		
		int error = 0;
		
		
		return error;
	}
	
	
}
