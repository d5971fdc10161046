/*
 * Holds the version control user-interface text as public static String fields of an NLS subclass.
 * The static initializer hands BUNDLE_NAME and this class to NLS.initializeMessages once, when the
 * class is first initialized. Any read of a field triggers that initialization first, so callers
 * need no setup call of their own.
 */
package com.novell.core.versioncontrol.impl;

import com.novell.core.util.NLS;

/**
 * This is a container for NLS messages of the version control implementation.
 * The messages are loaded from the <code>VersionControlStrings</code> bundle into the static fields.
 */
public final class VersionControlMessages extends NLS {
	/**
	 * This is read only by the static initializer below; as a compile-time constant it already
	 * holds its value when that block runs.
	 */
	private static final String BUNDLE_NAME = "com.novell.core.versioncontrol.impl.VersionControlStrings";

	/**
	 * The fields are public but not final, so they start as null and get their text only from the
	 * static initializer. Code that assigns one changes the text for every later reader.
	 */
	public static String username;
	public static String ssh_prompt;
	public static String ssh_keystore;
	public static String operation_no_ver_title;
	public static String tag_comment;
	public static String reject_cert;
	public static String tag_message;
	public static String checkin;
	public static String error_dialog_title;
	public static String adding_project;
	public static String ssh_path_prompt;
	public static String cert_trust;
	public static String delete_project_message;
	public static String comment;
	public static String unknown_ca_title;
	public static String checkin_project_title;
	public static String task_title;
	public static String remember_ssl;
	public static String checkin_title;
	public static String delete_project_dialog_title;
	public static String unknown_ca_subtitle;
	public static String checkin_sub;
	public static String password_prompt;
	public static String auth_title;
	public static String accept_cert;
	public static String checkin_subtitle;
	public static String cert_path_prompt;
	public static String cert_trust_perm;
	public static String ssh_port;
	public static String restore_comment;
	public static String ssl_prompt;
	public static String restore_message;
	public static String password;
	public static String accept_cer_temp;
	public static String cert_path;
	public static String no_server_warning;
	public static String unknown_ca;
	public static String remember;
	public static String downloading;
	public static String cert_pass;
	public static String update_dialog_title;
	public static String update_dialog_message;
	public static String update_dialog_project;
	public static String recurse;
	public static String delete_dialog_title;
	public static String delete_dialog_message;
	public static String delete_dialog_prev;
	public static String delete_dialog_current;
	public static String copy;
	public static String select_all;
	public static String select_none;
	public static String delete_objects_prompt;
	public static String full_path;

	/**
	 * The same initializeMessages call fills this group of history revert messages too.
	 */
	public static String historyrevert_title;
	public static String historyrevert_message;
	public static String historyrevert_dorevertbutton;
	public static String historyrevert_dontrevertbutton;
	public static String revert_warning;
	
	static {
		// Initialize the message strings for this NLS package.
		NLS.initializeMessages(BUNDLE_NAME, VersionControlMessages.class);

	}
	
}
