package com.novell.core.versioncontrol.impl;

/**
 * A simple interface that allows the version control toolbar to report
 * the version control status.
 */
public interface IVersionControlWindowContrib 
{
	public static final int NO_VERSION_CONTROL = -1;
	public static final int UP_TO_DATE = 0;
	public static final int OUT_OF_DATE = 1;
	public static final int CONFLICTS = 2;
	public static final int SRV_ERR = 3;
	
	/**
	 * status takes one of the constants above. NO_VERSION_CONTROL is the only negative value.
	 */
	public void updateStatus(int status, String conflictFile);
}
