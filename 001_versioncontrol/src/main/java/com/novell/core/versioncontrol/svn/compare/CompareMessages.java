/*
 * Holds the compare view's user-facing message strings as public static fields. The static
 * initializer passes the bundle name and this class to NLS.initializeMessages, and Java runs it
 * when the class is first initialized, before any field is read through the class. Field names are
 * kept as they stand, because the initializer receives the whole class rather than a list of keys.
 */
package com.novell.core.versioncontrol.svn.compare;

import com.novell.core.util.NLS;

public final class CompareMessages extends NLS {
	
	/**
	 * Fully qualified bundle name given to NLS.initializeMessages; it sits under this class's
	 * package, so renaming or moving either one means updating this string.
	 */
	private static final String BUNDLE_NAME = "com.novell.core.versioncontrol.svn.compare.CompareStrings"; //$NON-NLS-1$

	public static String compare_local;

    public static String compare_server;

    public static String compare_revision;

    public static String compare_reset;
    
    public static String compare_select_right;
    
    public static String compare_select_left;

    public static String expand_tooltip;

    public static String collapse_tooltip;

    public static String outline_title;

    public static String history_pop_title;

    public static String history_label;

    public static String get_from_history;

    public static String compare_revision_short;

    public static String show_compare_tree;

    public static String show_compare_compare;

    public static String select_left_title;

    public static String select_right_title;

    public static String no_diff_item;

    public static String right_rev;

    public static String left_rev;
    
    public static String diff_progress_title;
    
    public static String diff_cancel;
    
    public static String error_refused_cancel;
    
    public static String error_refused_connect;
    
    public static String error_generic_connect;
    
    public static String error_generic;

	public static String differences;

	/**
	 * Runs once per class load, after every field above has been declared.
	 */
	public static String tab_title;
    
	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, CompareMessages.class);
	}
}
