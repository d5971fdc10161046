package com.novell.core.versioncontrol.impl;

/** Simple interface that allows the command execution to
 * notify a version log dialog of events.
 */
public interface IVersionLogDialog 
{
	/**
	 * Some text was output by the command classes.
	 * @param text Text to output.
	 */
	public void append(String text);
	
	/**
	 * The command was completed (an error may or may have not happened).
	 */
	public void commandComplete();

	/**
	 * Tells the dialog that it can be safely closed now.
	 */
	public void closeDialog();
}
