/*
 * Plain holder pairing a user, a date, a revision number and a status word, with bit-flag
 * constants for that status. Its fields are public and mutable, so callers read and write them
 * directly.
 */
package com.novell.core.versioncontrol.svn.view;

import java.util.Date;

import org.tigris.subversion.svnclientadapter.SVNRevision;

/**
 * Holds the user, date, revision and status values for a file.
 */
class ItemDataStruct
{
    /**
     * The arguments are stored as given, with no null or range checks.
     */
    public ItemDataStruct(String user, Date date, SVNRevision.Number revision, int status)
    {
        m_user = user;
        m_date = date;
        m_revision = revision;
        m_status = status;
    }
    
    /**
     * Example output: ItemDataStruct{user, date, 12, 36}, where 36 is 0x0024, UP_TO_DATE |
     * LOCAL_MODIFICATIONS.
     */
    public String toString()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("ItemDataStruct{");
    	sb.append(m_user);
    	sb.append(", ");
    	sb.append(m_date);
    	sb.append(", ");
    	sb.append(m_revision);
    	sb.append(", ");
    	sb.append(m_status);
    	sb.append("}");
    	return sb.toString();
    }

    // Associated version status flags
    public final static int NO_STATUS = 0x0000;
    /**
     * Each flag below is a distinct single bit, so flags combine with | and are tested with &.
     * NO_STATUS is zero and can only be tested with ==.
     */
    public final static int NOT_VERSIONED = 0x0002;
    public final static int UP_TO_DATE = 0x0004;
    public final static int UPDATES_AVAILABLE = 0x0008;
    public final static int NEW_RESOURCE_UPDATES_AVAILABLE = 0x0010;
    public final static int LOCAL_MODIFICATIONS = 0x0020;
    public final static int MARKED_FOR_ADDITION = 0x0040;
    public final static int UPDATES_WITH_MERGE = 0x0080;
    public final static int CONFLICTED = 0x0100;
    public final static int LOCKED = 0x0200;
    public final static int DELETED_FROM_SERVER = 0x0400;
    public final static int SCHEDULED_FOR_DELETION = 0x0800;
    public final static int FILE_ADDED = 0x1000;
    public final static int FILE_ADDED_CONFLICT = 0x2000;

    public String m_user;
    public Date m_date;
    public SVNRevision.Number m_revision;
    public int m_status;
}
