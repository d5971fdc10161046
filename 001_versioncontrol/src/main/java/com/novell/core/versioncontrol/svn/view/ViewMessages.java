/*
 * Holds the view's user-visible text as public static String fields that are filled in a static
 * initializer by handing the bundle name and this class to NLS.initializeMessages. Java runs that
 * initializer once, when the class is first initialized, so the first read of a field such as
 * ViewMessages.refresh_tooltip triggers the load before the value is returned. Callers read the
 * fields directly instead of looking up keys. The class is final and has no instance state, so
 * each field is a shared global value.
 */
package com.novell.core.versioncontrol.svn.view;

import com.novell.core.util.NLS;

public final class ViewMessages extends NLS {
	/**
	 * Base name passed to NLS.initializeMessages in the static block; it must match the resource
	 * that the strings are read from.
	 */
	private static final String BUNDLE_NAME = "com.novell.core.versioncontrol.svn.view.ViewStrings"; //$NON-NLS-1$

	/**
	 * By Java rules each field starts as null, and its text comes only from what
	 * NLS.initializeMessages assigns during class initialization.
	 */
	public static String checkin;

	public static String revert;

	public static String update;

	public static String object;

	public static String date;

	public static String col_status;

	public static String compare;

	public static String user;

	public static String history_title;

	public static String history_subtitle;

	public static String history_message_object;

	public static String history_message_directory;

	public static String history_revision;

	public static String history_user;

	public static String history_date;

	public static String history_comment;

	public static String history_progress_message;

	public static String history_dialog_title;

	public static String history_message;

	public static String history_message_noproj;

	public static String properties_title;

	public static String properties_dialog_title;

	public static String properties_subtitle;

	public static String properties_message_object;

	public static String properties_message_directory;

	public static String name;

	public static String location;

	public static String prop_date;

	public static String status;

	public static String prop_user;

	public static String loaded_rev;

	public static String latest_rev;

	public static String comment;

	public static String properties;

	public static String delete;

	public static String delete_question;

	public static String delete_title;

	public static String cleanup;

	/**
	 * These fields and the others are non-final because they get their values from the initializer
	 * call, not from an initializer on the declaration.
	 */
	public static String status_uptodate;
	public static String status_outofdate;
	public static String status_conflict;
	public static String status_srverr;
	public static String status_srv_refused;
	public static String status_srv_cancel;

	/**
	 * ViewRefreshAction copies refresh_tooltip in its constructor, so changing this field later
	 * does not reach an action that already exists.
	 */
	public static String refresh_tooltip;

	public static String expand_tooltip;

	public static String collapse_tooltip;

	public static String server_refresh_tooltip;

	public static String filter_tooltip;

	public static String filter_dialog_title;

	public static String filter_message;

	public static String filter_select_none;

	public static String filter_select_all;

	public static String status_title;

	public static String close;

	public static String get_rev;

	public static String create_tag;

	public static String project_deletion_warning_title;

	public static String project_deletion_message;

	public static String project_delete_delete_local;

	public static String project_delete_keep_local;

	public static String project_delete_restore;

	public static String history;

	public static String tag_rev;

	public static String tag_name;

	public static String tag_title;

	public static String tag_message;

	public static String tag_message_error;

	public static String tag;

	public static String edit_tag;

	public static String status_none;

	public static String status_unversioned;

	public static String status_deleted_from_server;

	public static String status_deleted_conflict;

	public static String status_updates_with_merge;

	public static String status_from_history;

	public static String status_conflicted;

	public static String status_file_duplicate;

	public static String status_locked;

	public static String status_file_added;

	public static String status_updates;

	public static String status_local_mods;

	public static String project_diff;

	public static String update_prompt_message;

	public static String update_prompt_title;

	public static String polling_interval;

	public static String polling_minutes;

	public static String schedule_polling;

	public static String project_update;

	public static String project_update_text;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, ViewMessages.class);
	}
}
