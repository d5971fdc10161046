package com.novell.idm.rcp.commands;

/**
 * Methods a command must implement to be able to run headless
 *  
 */
public interface HeadlessCommand	{
	/**
	 * Execute the command
	 * @return 0 on success, otherwise an error code
	 */
	public int execute();
	
	/**
	 * Initialize 
	 * @return 0 on success, otherwise an error code
	 */
	public int init();
	
	
	/**
	 * Clean up 
	 * @return 0 on success, otherwise an error code
	 */
	public int cleanup();
	
}
