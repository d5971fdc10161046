/*
 * Holds the localised strings for the Subversion support as public static String fields, which are
 * filled from the SVNStrings bundle when the class is first initialised. Callers read the fields
 * directly and fill placeholders with NLS.bind; for example, RepositoryBrowser binds a joined path
 * and a host into url_not_exist_error. Touching any field triggers class initialisation, so the
 * static block has always run before a value is read.
 */
package com.novell.core.versioncontrol.svn.impl;

import com.novell.core.util.NLS;

public final class SVNMessages extends NLS
{
    /**
     * Fully qualified bundle base name handed to NLS.initializeMessages; moving or renaming the
     * bundle requires changing this value.
     */
    private static final String BUNDLE_NAME = "com.novell.core.versioncontrol.svn.impl.SVNStrings";

    /**
     * No field has an initialiser, and the static block comes after all of them, so nothing
     * written in textual order can overwrite the values the block assigns.
     */
    public static String	add_file_task_title;
	public static String	addedfile;
	
    public static String all_excluded_warning;
    
	public static String bad_url_err;
	public static String browse;
	
	public static String can_not_contact_server;
	public static String auth_cancel;
	public static String no_auth;
	public static String no_repo;
	public static String can_not_find_server;

	public static String	checkin_complete;
	public static String	checkin_duplicate_error;
	public static String	checkin_error;
	public static String	checkin_message;
	public static String	commit_message;
	public static String	checkin_window_title;
	
	public static String	commandComplete;
	public static String	commandCompleteNone;
	public static String	commandCompleteHidden;
	
	public static String	committing_changes;
	
	public static String	conflict_button_local;
	public static String	conflict_button_server;
	public static String	conflict_commit_warning;
	public static String	conflict_commit_warning_title;
	public static String	conflict_page_message;
	
	public static String	create_project_dir;
	
	public static String	delete_job_name;
	public static String	delete_project_job;
	public static String	deletedfile;
	public static String	deselect_all;
	public static String	directory_location_error;
	public static String	duplicate_update_error;

	public static String	file_desc_comment;
	public static String	file_desc_date;
	public static String	file_desc_user;
	public static String	finding_files;
	
	public static String	generic_error;
	public static String	generic_error_code;
	
	public static String	import_project;
	public static String	import_project_error;
	public static String	import_wizard_title;
	public static String	invalid_element;
	public static String	invalid_item_null_resource_array_warning;
	public static String	invalid_item_null_resource_warning;
	
	public static String	local_already_exists;
	public static String	location;
	public static String	log_title;
	
	/**
	 * Bound by RepositoryBrowser with a single argument, the current URL field text.
	 */
	public static String	malformed_url_error;
	public static String	mergedfile;
	public static String	restoredfile;
	public static String	mkdir_commit_comment;
	
	public static String	no_file_update_warning;
	public static String	no_modified_files_warning;
	public static String	no_projects_warning;
	public static String	not_found_warning;
	
	public static String	object_update_conflict;
	public static String	object_update_conflict_title;
	public static String	operation_no_ver_error;
	public static String	out_of_date_warning;
	public static String	out_of_date_warning_title;
	
	public static String	project_comment;
	public static String	project_dir_exists_warning;
	public static String	empty_project_dir_exists_warning;
	public static String	project_exists_error;
	public static String	project_exists_parent_error;
	public static String	project_import_subtitle;
	public static String	project_import_duplicate_error;
	public static String	project_import_title;
	public static String	project_import_tooltip;
	public static String	project_list_update_error;	
	public static String	project_location;
	public static String	project_select;
	public static String	projects;
	public static String	prop_update_message;
	public static String	prop_update_title;
	
	public static String	refresh;
	/**
	 * Shown as the page message when the URL field is empty, in place of repo_message.
	 */
	public static String	repo_enter_url;
	/**
	 * Normal page message of the repository browser, set again on every tree refresh.
	 */
	public static String	repo_message;
	/**
	 * Window title of the repository browser wizard.
	 */
	public static String	repo_title;
	public static String	revert_title;
	public static String	revert_none;
	public static String	revert_warning;
	public static String	revert_progress;
	
	/**
	 * Task name for the indeterminate progress shown while folders are listed or project names are
	 * read.
	 */
	public static String	searching;
	public static String	select_all;
	/**
	 * Bound with the host of the URL whose listing failed.
	 */
	public static String	server_no_contact;
	/**
	 * Text of the label above the URL combo.
	 */
	public static String	server_url;
	
	public static String	snapshot_dialog_title;
	public static String	snapshot_error;
	public static String	snapshot_success;
	public static String	snapshot_title;
	public static String	snapshot_title_short;
	
	public static String	team_server_title;
	public static String	transmitting;
	
	public static String	update_error_title;
	public static String	updatedfile;
	/**
	 * Bound with two arguments: the slash-joined path segments of the URL, then its host.
	 */
	public static String	url_not_exist_error;
	public static String	use_default_location;
	public static String	vc_operation_cancel_error;
	
	public static String step1_1;
	public static String step1_2;
	public static String step1_expl;
	public static String step1_info;
	public static String step1_info_title;
	
	public static String step2_info;
	public static String step2_info_title;
	public static String repo_location;
	public static String proj_location;
	public static String step2_1;
	public static String step2_2;
	public static String step2_expl;
	
	public static String dir_not_exist;
	public static String dir_no_repo;

	public static String step3_1;
	public static String step3_2;
	public static String importurl_info;
	public static String importurl_info_title;
	public static String restore_done;

	public static String project_dir_exists_warning_full;
	public static String project_dir_exists_warning_full_title;
	public static String project_dir_exists_warning_full_prompt;
	
	public static String	conflict_path;
	public static String	conflict_user;
	public static String	conflict_data;
	public static String	conflict_comment;	
	public static String	conflict_files;
	public static String	conflict_title;
	public static String	conflict_server_version;
	public static String	conflict_local_version;
	public static String	conflict_old_version;
	public static String	revision_working;
	public static String	revision_head;
	public static String	conflict_choose_local;
	public static String	conflict_choose_server;
	
	public static String restoring_items;
	
	public static String err_newline;
	public static String line_ending_err_title;
	public static String line_ending_err_message;
	
	public static String unable_to_lock_error;
	
	public static String unversion_status;	
	public static String saveall;
	
	/**
	 * Runs once, on first use of the class, and hands the bundle name and this class to
	 * NLS.initializeMessages so that the fields above are assigned.
	 */
	static
		{
		// initialize resource bundles 
		NLS.initializeMessages(BUNDLE_NAME, SVNMessages.class);
		}

}
