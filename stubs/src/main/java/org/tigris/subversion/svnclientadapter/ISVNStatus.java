// Replacement for the svnClientAdapter library's ISVNStatus, handing on to SVNKit.
package org.tigris.subversion.svnclientadapter;

import java.io.File;
import java.util.Date;

/**
 * The status of a working copy path; getUrl() is null for an unversioned path.
 */
public interface ISVNStatus
{
    SVNUrl getUrl();

    File getFile();

    SVNNodeKind getNodeKind();

    SVNStatusKind getTextStatus();

    SVNStatusKind getRepositoryTextStatus();

    SVNRevision.Number getRevision();

    SVNRevision.Number getLastChangedRevision();

    Date getLastChangedDate();

    String getLastCommitAuthor();

    File getConflictNew();

    File getConflictOld();

    File getConflictWorking();
}
